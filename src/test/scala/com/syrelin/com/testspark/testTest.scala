/*
 * Writes three lines into a local HDFS mini cluster, runs test.main with console output captured,
 * and checks that it prints each line once and in order.
 */
package com.syrelin.com.testspark

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.UTF_8
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.hdfs.MiniDFSCluster
import org.apache.hadoop.net.NetUtils
import org.apache.spark.SparkContext
import org.junit.Assert._
import org.junit.Test

class testTest {
  @Test def printsEveryLineOfTheHdfsFile(): Unit = {
    val conf = new Configuration()
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, "target/tests/hdfs")
    val cluster = new MiniDFSCluster.Builder(conf).nameNodePort(8020).build()
    // The cluster listens on port 8020, and this maps the host name namenode.example to it.
    NetUtils.addStaticResolution("namenode.example", "localhost")
    // The non-ASCII line checks that UTF-8 text survives both the write and the printed output.
    val lines = Seq("first line", "zweite Zeile, grüße", "3")
    val out = cluster.getFileSystem.create(new Path("/test"))
    out.write(lines.mkString("", "\n", "\n").getBytes(UTF_8))
    out.close()
    val printed = new ByteArrayOutputStream()
    try Console.withOut(printed)(test.main(Array()))
    finally { SparkContext.getOrCreate().stop(); cluster.shutdown() }
    // split drops trailing empty strings, so the final newline adds no extra element.
    assertEquals(lines, new String(printed.toByteArray, UTF_8).split("\n").toSeq)
  }
}
