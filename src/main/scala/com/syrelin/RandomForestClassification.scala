package com.syrelin

import java.text.SimpleDateFormat
import java.util.Date
import org.apache.spark.mllib.tree.RandomForest
import org.apache.spark.{ SparkConf, SparkContext }
import org.apache.spark.SparkContext._
import org.apache.spark.mllib.util.MLUtils
import org.apache.spark.mllib.evaluation.MulticlassMetrics
object RandomForestClassification {
  def main(args: Array[String]): Unit = {
    val beg = System.currentTimeMillis();
    val conf = new SparkConf()
      .setAppName("RandomForestClassification")
    val sc = new SparkContext(conf)
    
    // Load and parse the data file.
    val data = MLUtils.loadLibSVMFile(sc, args(0))
    // Split the data into training and test sets (args(1) is the fraction held out for testing)
    val testrate = args(1).toDouble;
    // Weights are 1-testrate and testrate, so 0.3 gives about 70% training and 30% test rows; the
    // exact sizes vary per run because the split is random.
    val splits = data.randomSplit(Array(1-testrate,testrate))
    val (trainingData, testData) = (splits(0), splits(1))

    // Train a RandomForest model.
    // Empty categoricalFeaturesInfo indicates all features are continuous.
    val numClasses = args(2).toInt
    val categoricalFeaturesInfo = Map[Int, Int]()
    val numTrees = args(3).toInt // Use more in practice.
    val featureSubsetStrategy = args(4)// e.g. "auto"
    val impurity = args(5)// e.g. "gini"
    val maxDepth = args(6).toInt// e.g. 5
    val maxBins = args(7).toInt// e.g. 32

    val model = RandomForest.trainClassifier(trainingData, numClasses, categoricalFeaturesInfo,
      numTrees, featureSubsetStrategy, impurity, maxDepth, maxBins)

    // Evaluate model on test instances and compute test error
    val labelAndPreds = testData.map { point =>
      val prediction = model.predict(point.features)
       (point.label, prediction)
    }
    //计数存储
    labelAndPreds.coalesce(1,true).saveAsTextFile(args(8))
    
     val testNo = testData.count();
     val trainNo = trainingData.count();

    // This is the fraction of test rows whose label differs from the prediction, e.g. 3 wrong of
    // 100 gives 0.03; an empty test set yields NaN.
    val testErr = labelAndPreds.filter(r => r._1 != r._2).count.toDouble / testNo
    println("Test Error = " + testErr)
    val modeltree = model.toDebugString
    println("Learned classification forest model:\n" + modeltree)
    
     // The pair order here is (prediction, label), the reverse of labelAndPreds, which is the
     // order MulticlassMetrics takes.
     val predictionsAndLabels = testData.map { example =>
      (model.predict(example.features), example.label)
    }
    //Instances of MulticlassMetrics
     val metrics = new MulticlassMetrics(predictionsAndLabels)
    //精确度
    val accuracy = metrics.accuracy
    
    
    //标签
     val labs=metrics.labels.mkString(",")
     //混淆矩阵
      val matrix = metrics.confusionMatrix.toString()
      println(labs)
     // 召回率,F值
    val recall = for (cat <- 0 to numClasses-1)
                yield if (metrics.labels.contains(cat.toDouble)) (metrics.precision(cat), metrics.recall(cat), metrics.fMeasure(cat)) else (0.0, 0.0, 0.0);
     recall.foreach {x =>println(x)}
    //指标转成字符串输出保存
    val indexs=accuracy+","+testErr+"|"+recall.toString()

    println(accuracy)
    println(indexs)
    
    // Save model
    model.save(sc, args(9))
    
    //处理时间
    val end = System.currentTimeMillis();
    val castTime = end - beg;
    //插入模型训练结果指标表
    val argstr = args.mkString("|")
    
     val now:Date = new Date() 
     val dateFormat:SimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") 
     val nowTime = dateFormat.format( now )
      
    //Oracle
    val url = conf.get("spark.jdbc.url", "jdbc:oracle:thin:@203.0.113.1:1521:orcl");
    val driver = "oracle.jdbc.driver.OracleDriver";
    val username = "appuser"
    val password = "<password>"
    var connection: java.sql.Connection = null
    
    try {
      // make the connection
      Class.forName(driver)
      connection = java.sql.DriverManager.getConnection(url, username, password)
      // create the statement, and run the insert
      val statement = connection.prepareStatement("INSERT INTO T_PREDICT_INDEX(ID, FILE_ID, TRAIN_RES, ACCURACY,TRAIN_NO,TEST_NO,PERFORMANCE,CLASS_NO,MATRIX,TRAIN_MODEL,MODEL_ARGS,MODEL_TREE,SCENE,CREATE_APP, CREATE_USER,CREATE_TIME) VALUES(SEQ_T_PREDICT_INDEX.nextval,"
        +"?,?,?,?,?,?,?,?,?,?,?,?,'RandomForestClassification',?,?)")
      // Parameters follow the column list: ID comes from the sequence and CREATE_APP is a literal,
      // which leaves 14 placeholders. args(10) is FILE_ID and args(12) is CREATE_USER, both parsed
      // as Int; args(11) is SCENE.
      statement.setInt(1, args(10).toInt)
      statement.setString(2, args(8))
      statement.setString(3, indexs)
      statement.setLong(4, trainNo)
      statement.setLong(5, testNo)
      // Elapsed milliseconds since the start, stored as text.
      statement.setString(6, castTime.toString())
      statement.setInt(7, numClasses)
      statement.setString(8, matrix)
      statement.setString(9, args(9))
      statement.setString(10, argstr)
      statement.setString(11, modeltree)
      statement.setString(12, args(11))
      statement.setInt(13, args(12).toInt)
      statement.setString(14, nowTime)
      statement.executeUpdate()
      
      connection.close()
    } catch {
      // An insert failure is only printed, so execution still reaches sc.stop.
      case e: Exception => e.printStackTrace
    } finally {
      // This also closes the connection when an exception is thrown before the close above.
      if (connection != null) connection.close()
    }
   
    sc.stop() 
    
  }
}
