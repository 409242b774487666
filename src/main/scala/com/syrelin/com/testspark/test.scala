/*
 * Reads a text file from HDFS on a local Spark context and prints each of its lines on the driver.
 */
package com.syrelin.com.testspark

import org.apache.spark.{ SparkConf, SparkContext }
object test {
   def main(args: Array[String]): Unit = {
      val conf = new SparkConf()
        .setAppName("test")
        .setMaster("local")
      val sc = new SparkContext(conf)
     
      val text=sc.textFile("hdfs://namenode.example:8020/test")
      // collect pulls every line into driver memory before printing, keeping the file's order.
      text.collect().foreach { x => println(x) }
      
   }
}
