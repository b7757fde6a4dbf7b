package warwick

import sbt._
import sjsonnew.shaded.scalajson.ast.unsafe._
import sjsonnew.support.scalajson.unsafe.Parser

import scala.sys.process.Process

/**
  * Runs snyk test on one manifest and writes the vulnerabilities it finds
  * as a JUnit XML report, one failed test case each.
  */
object SnykDependencyAudit {

	def audit(name: String, baseDirectory: File, manifest: String): Unit = {
		// snyk exits 1 when it finds vulnerabilities, so only its error message fails the task.
		val result = Parser.parseFromString(Process(Seq("snyk", "test", s"--file=$manifest", "--json"), baseDirectory).lineStream_!.mkString).get
		if (text(result, "error").nonEmpty) sys.error(text(result, "error"))

		val vulnerabilities = list(result, "vulnerabilities")
		val report =
			<testsuite name={name} tests={vulnerabilities.size.toString} failures={vulnerabilities.size.toString}>{
				vulnerabilities.map { v =>
					<testcase classname={name} name={s"${text(v, "id")} ${text(v, "packageName")}@${text(v, "version")}"}>
						<failure message={s"${text(v, "severity")}: ${text(v, "title")}"}>{list(v, "from").collect { case JString(s) => s }.mkString(" > ")}</failure>
					</testcase>
				}
			}</testsuite>
		IO.write(baseDirectory / "target" / "test-reports" / s"$name.xml", report.toString)
	}

	private def field(json: JValue, key: String): Option[JValue] = json match {
		case JObject(fields) => fields.find(_.field == key).map(_.value)
		case _ => None
	}

	private def text(json: JValue, key: String): String = field(json, key).collect { case JString(s) => s }.getOrElse("")

	private def list(json: JValue, key: String): Seq[JValue] = field(json, key).collect { case JArray(values) => values.toSeq }.getOrElse(Nil)
}
