/*
 * Integration tests that copy the sample build into a temporary directory, zip the plugin's
 * compiled classes into its project/lib jar and run sbt on it. Touching any member of the
 * companion initialises it whole, so the main sbt run finishes before any test reads its output,
 * tarball or reports.
 */
package warwick

import org.junit.Assert._
import org.junit.Test
import sbt.io.{IO, Path}
import sbt.io.syntax._

import scala.sys.process.Process

/**
  * Runs the sample build in src/test/sbt in sbt, with this plugin in project/lib and stubs/ on the PATH.
  */
class WarwickProjectTest {

	import WarwickProjectTest._

	@Test def enablesPlugin(): Unit = has(output, "UniversalDeployPlugin, warwick.WarwickProject")

	@Test def setsPackagingType(): Unit = has(output, "packaging.type=jar")

	@Test def addsConfDir(): Unit = {
		has(output, "conf=\n")
		// A second sbt run with PLAY_CONFIG_DIR set: the first report shows that value, and the
		// second shows the config.dir property replacing it.
		has(sbt("PLAY_CONFIG_DIR" -> "envconf")("report", """eval sys.props("config.dir") = "propconf"""", "report"), "conf=envconf\n.*conf=propconf\n")
	}

	@Test def addsPublicNexus(): Unit = has(output, "Nexus Public: https://mvn.example/nexus/repository/public-anonymous")

	@Test def packagesAppTarball(): Unit =
		assertTrue(Process(Seq("tar", "tzf", s"$dir/target/universal/app.tar.gz")).lineStream.contains("bin/play"))

	@Test def publishesByVersion(): Unit =
		// Snapshot repositories must appear before release ones, matching the two report commands
		// around setting version 1.0.
		has(output, "Nexus Snapshots, Nexus Public Snapshots\n.*Nexus Releases, Nexus Public Releases\n", "credentials=.*/.ivy2/.credentials")

	@Test def fixesGuiceVersion(): Unit = has(output, "guice=3.0\n")

	@Test def auditsBackend(): Unit =
		has(IO.read(dir / "target/test-reports/app-backend.xml"), """failures="1".*"CVE-2019-12086 com.fasterxml.jackson.core:jackson-databind@2.9.8">\s*<failure""")

	@Test def auditsFrontend(): Unit = has(IO.read(dir / "target/test-reports/app-frontend.xml"), """failures="0"""")

	@Test def failsAuditWithoutManifest(): Unit = has(output, "snykAuditFrontend. Could not find package-lock.json")
}

object WarwickProjectTest {

	val dir: File = IO.createTemporaryDirectory
	IO.copyDirectory(file("src/test/sbt"), dir)
	IO.zip(Path.allSubpaths(file("target/classes")), dir / "project/lib/warwick.jar", None)

	/**
	 * Stubs go first on PATH so their commands shadow real ones; lineStream_! keeps output even
	 * when sbt exits non-zero.
	 */
	def sbt(env: (String, String)*)(commands: String*): String = Process(
		Seq("java", "-Dsbt.log.noformat=true", "-jar", Class.forName("xsbt.boot.Boot").getProtectionDomain.getCodeSource.getLocation.getPath) ++ commands,
		dir, env :+ ("PATH" -> s"${file("stubs").getAbsolutePath}:${sys.env("PATH")}"): _*
	).lineStream_!.mkString("\n")

	// The pub project has no package-lock.json, so the last command fails.
	val output: String = sbt()("report", """set ThisBuild / version := "1.0"""", "report", "Universal/packageZipTarball", "snykAuditBackend", "snykAuditFrontend", "pub/snykAuditFrontend")

	/**
	 * (?s) lets .* span newlines; matches needs a whole-string match, hence the wrapping. Each
	 * pattern doubles as its failure message.
	 */
	def has(text: String, patterns: String*): Unit = patterns.foreach(p => assertTrue(p, text.matches(s"(?s).*$p.*")))
}
