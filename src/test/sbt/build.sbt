lazy val root = (project in file("."))
	.enablePlugins(WarwickProject, JavaAppPackaging)
	.settings(
		repositorySettings,
		guiceVersionFixes,
		name := "app",
		Compile / mainClass := Some("Main"),
		libraryDependencies ++= Seq("com.google.inject" % "guice" % "4.0", "com.fasterxml.jackson.core" % "jackson-databind" % "2.9.8")
	)

lazy val pub = project.enablePlugins(WarwickProject).settings(publicRepositorySettings)

TaskKey[Unit]("report") := println(Seq(
	(pub / thisProject).value.autoPlugins,
	"packaging.type=" + sys.props("packaging.type"),
	"conf=" + (Runtime / externalDependencyClasspath).value.files.filter(_.getName.endsWith("conf")).mkString,
	resolvers.value,
	s"${publishTo.value.get.name}, ${(pub / publishTo).value.get.name}",
	"credentials=" + credentials.value,
	"guice=" + update.value.allModules.filter(_.name == "guice").map(_.revision).mkString
).mkString("\n"))
