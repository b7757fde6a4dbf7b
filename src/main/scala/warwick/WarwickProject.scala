/*
 * An sbt auto plugin, which depends on the universal deploy packager plugin, that adds to each
 * project a runtime classpath entry for an external config directory, a public resolver, tarball
 * packaging tweaks and two dependency audit tasks. The nested autoImport object holds the
 * repository definitions and setting groups; projectSettings pulls packagingSettings and
 * snykAuditSettings from it. The dependency overrides and publishing settings are left for builds
 * to add themselves.
 */
package warwick

import com.typesafe.sbt.packager.Keys._
import com.typesafe.sbt.packager.universal.UniversalPlugin.autoImport.Universal
import sbt.Keys._
import sbt._

/**
  * A plugin for (Play) projects that contains packaging
  * and artifact publishing defaults.
  */
object WarwickProject extends AutoPlugin {

	import autoImport._

	override def requires = com.typesafe.sbt.packager.universal.UniversalDeployPlugin

	// This runs when the plugin object is initialised, so it sets a JVM-wide system property for
	// the whole sbt process rather than a per-project setting.
	sys.props += "packaging.type" -> "jar"

	override val buildSettings: Seq[Setting[_]] = Nil

	override lazy val projectSettings: Seq[Def.Setting[_]] = {
		Seq(
			configDirSetting,
			resolvers += WarwickPublicNexus
		) ++
		packagingSettings ++
		snykAuditSettings
	}

	lazy val configDirSetting: Def.Setting[Task[Keys.Classpath]] = {
		// Add the conf dir given by config.dir or PLAY_CONFIG_DIR to the runtime classpath, if any.
		(Runtime / externalDependencyClasspath) ++= {
			// The system property wins over the environment variable. For example,
			// -Dconfig.dir=/etc/app adds /etc/app, and if neither is set nothing is added.
			sys.props.get("config.dir")
				.orElse(sys.env.get("PLAY_CONFIG_DIR"))
				.map { f => Seq(file(f)) }
				.getOrElse(Nil)
		}
	}

	object autoImport {

		val WarwickNexus: MavenRepository = "Nexus" at "https://mvn.example/nexus/repository/public"
		val WarwickPublicNexus: MavenRepository = "Nexus Public" at "https://mvn.example/nexus/repository/public-anonymous"
		val WarwickSnapshots: MavenRepository = "Nexus Snapshots" at "https://mvn.example/nexus/repository/snapshots"
		val WarwickReleases: MavenRepository = "Nexus Releases" at "https://mvn.example/nexus/repository/releases"
		val WarwickPublicSnapshots: MavenRepository = "Nexus Public Snapshots" at "https://mvn.example/nexus/repository/public-snapshots"
		val WarwickPublicReleases: MavenRepository = "Nexus Public Releases" at "https://mvn.example/nexus/repository/public-releases"

		/**
		 * Forces these versions over any that dependencies request transitively. It is not part of
		 * projectSettings, so a build must add it explicitly.
		 */
		lazy val guiceVersionFixes: Seq[Setting[_]] = Seq(
			dependencyOverrides += "com.google.guava" % "guava" % "24.1.1-jre",
			dependencyOverrides += "com.google.inject" % "guice" % "3.0",
			dependencyOverrides += "com.google.inject.extensions" % "guice-multibindings" % "3.0",
			dependencyOverrides += "com.google.inject.extensions" % "guice-assistedinject" % "3.0",
			dependencyOverrides += "com.google.code.gson" % "gson" % "2.5"
		)

		/**
		 * Snapshot versions publish to the snapshots repository and all others to releases, using
		 * credentials read from ~/.ivy2/.credentials.
		 */
		lazy val repositorySettings: Seq[Setting[_]] = Seq(
			credentials += Credentials(Path.userHome / ".ivy2" / ".credentials"),
			publishTo := (if (isSnapshot.value) Some(WarwickSnapshots) else Some(WarwickReleases))
		)

		lazy val publicRepositorySettings: Seq[Setting[_]] = Seq(
			credentials += Credentials(Path.userHome / ".ivy2" / ".credentials"),
			publishTo := (if (isSnapshot.value) Some(WarwickPublicSnapshots) else Some(WarwickPublicReleases))
		)

		/**
		 * With no top-level directory, archive entries sit at the root instead of under a
		 * project-named folder. The start script is named play.
		 */
		lazy val packagingSettings: Seq[Setting[_]] = Seq(
			topLevelDirectory := None,
			executableScriptName := "play",

			// Package TGZ as app.tar.gz instead of project-1.2.tar.gz.
			(Universal / packageZipTarball) := (Universal / packageZipTarball).map { originalFileName =>
				// For example, target/universal/project-1.2.tar.gz becomes
				// target/universal/app.tar.gz in the same directory.
				val newFileName = file(originalFileName.getParent) / "app.tar.gz"

				// The move is skipped when the name already matches. Returning the new path means
				// later tasks see the renamed file.
				if (newFileName != originalFileName) IO.move(originalFileName, newFileName)
				newFileName
			}.value
		)

		/**
		  * Snyk test for backend (sbt) and frontend (npm) dependencies
		  */
		lazy val snykAuditBackend = TaskKey[Unit]("snykAuditBackend", "Run snyk test on SBT dependencies and parse the results as JUnit XML")
		lazy val snykAuditFrontend = TaskKey[Unit]("snykAuditFrontend", "Run snyk test on node.js dependencies and parse the results as JUnit XML")

		/**
		 * Both tasks share the project name and base directory, and differ only in the name suffix
		 * and the manifest file passed to the audit.
		 */
		lazy val snykAuditSettings: Seq[Setting[_]] = Seq(
			snykAuditBackend := SnykDependencyAudit.audit(s"${normalizedName.value}-backend", baseDirectory.value, "build.sbt"),
			snykAuditFrontend := SnykDependencyAudit.audit(s"${normalizedName.value}-frontend", baseDirectory.value, "package-lock.json")
		)
	}
}
