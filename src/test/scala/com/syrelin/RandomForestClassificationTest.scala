/*
 * Trains a random forest end to end on a small generated LibSVM-style file in a per-instance
 * temporary directory, then checks the saved predictions, the reloaded model and the row written
 * to an in-memory H2 database in Oracle mode. Every test goes through run, which sets the Spark
 * master and JDBC URL as system properties before calling the program's main with fixed arguments.
 * The other two tests point at a database with no table and check that the model directory is
 * still written.
 */
package com.syrelin

import java.io.{ File, InputStreamReader }
import java.nio.file.{ Files, Paths }
import java.sql.DriverManager
import org.apache.spark.SparkContext
import org.apache.spark.mllib.tree.model.RandomForestModel
import org.h2.tools.RunScript
import org.junit.Assert._
import org.junit.Test
import scala.io.Source

class RandomForestClassificationTest {
  /**
   * JUnit 4 builds a new instance for each test method, so each test gets its own directory and
   * data file.
   */
  val dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target/tests")), "rf").toString
  val data = dir + "/data.txt"
  // Writes 60 rows with labels i % 3; for example, i = 7 gives "1 1:1.0 2:2".
  Files.write(Paths.get(data), (0 until 60).map(i => s"${i % 3} 1:${i % 3 + i % 7 * 0.1} 2:${i % 5}").mkString("\n").getBytes)

  def run(url: String, classes: String = "3"): Unit = {
    System.setProperty("spark.master", "local[2]")
    System.setProperty("spark.jdbc.url", url)
    RandomForestClassification.main(Array(data, "0.3", classes, "4", "auto", "gini", "4", "32", dir + "/preds", dir + "/model", "7", "demo", "42"))
  }

  @Test def trainsSavesAndRecordsTheRun(): Unit = {
    val url = "jdbc:h2:mem:rf;MODE=Oracle;DB_CLOSE_DELAY=-1"
    val db = DriverManager.getConnection(url, "appuser", "<password>")
    RunScript.execute(db, new InputStreamReader(getClass.getResourceAsStream("/T_PREDICT_INDEX.sql")))
    run(url)
    val preds = new File(dir + "/preds").listFiles.filter(_.getName.startsWith("part-")).flatMap(Source.fromFile(_).getLines)
    // Each saved prediction line must be a pair of doubles between 0.0 and 2.0.
    assertTrue(preds.forall(_.matches("\\([0-2]\\.0,[0-2]\\.0\\)")))
    val sc = new SparkContext("local[2]", "load")
    try assertEquals(4, RandomForestModel.load(sc, dir + "/model").numTrees) finally sc.stop()
    val rs = db.createStatement.executeQuery("SELECT FILE_ID, SCENE, CREATE_APP, CREATE_USER, CLASS_NO, TRAIN_NO, TEST_NO FROM T_PREDICT_INDEX")
    assertTrue(rs.next())
    // The first five columns must echo the arguments "7", "demo" and "42", the application name
    // and the class count.
    assertEquals(Seq("7", "demo", "RandomForestClassification", "42", "3"), (1 to 5).map(rs.getString))
    assertEquals(preds.length, rs.getInt(7))
    // The train and test counts together must cover all 60 generated rows.
    assertEquals(60, rs.getInt(6) + rs.getInt(7))
    assertFalse(rs.next())
    db.close()
  }

  @Test def insertFailureIsOnlyPrinted(): Unit = {
    // Without DB_CLOSE_DELAY and without the setup script, this database has no T_PREDICT_INDEX,
    // so the insert fails while the model is still saved.
    run("jdbc:h2:mem:empty;MODE=Oracle")
    assertTrue(new File(dir + "/model/metadata").isDirectory)
  }

  @Test def classWithNoTestRowsStillSavesTheModel(): Unit = {
    // The data has labels 0 to 2 only, so the fourth class has no rows.
    run("jdbc:h2:mem:empty;MODE=Oracle", "4")
    assertTrue(new File(dir + "/model/metadata").isDirectory)
  }
}
