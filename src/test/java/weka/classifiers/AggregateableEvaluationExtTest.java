/*
 * JUnit tests that ZeroR evaluations merged into AggregateableEvaluationExt pass their instance
 * weights on to registered plugin metrics. Counting records the weight sent to each update path.
 * Its subclasses differ only by a marker interface, so the tests can see which metric kinds
 * receive nominal and which receive numeric predictions. Each evaluation covers a total weight of
 * 4.5, so every expected value is a multiple of it. Std, IR and IT are registered once for the
 * class; Throwing is added and removed inside the one test that needs it.
 */
package weka.classifiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import weka.classifiers.evaluation.AbstractEvaluationMetric;
import weka.classifiers.evaluation.InformationRetrievalEvaluationMetric;
import weka.classifiers.evaluation.InformationTheoreticEvaluationMetric;
import weka.classifiers.evaluation.StandardEvaluationMetric;
import weka.classifiers.rules.ZeroR;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.PluginManager;

public class AggregateableEvaluationExtTest {

  static final String TYPE = AbstractEvaluationMetric.class.getName();

  /** Sums the weight given to updateStatsForClassifier and to updateStatsForPredictor. */
  public static class Counting extends AbstractEvaluationMetric {
    double classifier, predictor;

    public boolean appliesToNominalClass() { return true; }
    public boolean appliesToNumericClass() { return true; }
    public String getMetricName() { return getClass().getSimpleName(); }
    public String getMetricDescription() { return ""; }
    public List<String> getStatisticNames() { return new ArrayList<>(); }
    /**
     * Any name other than "predictor" yields the classifier weight, which stat() relies on with
     * "classifier".
     */
    public double getStatistic(String name) { return name.equals("predictor") ? predictor : classifier; }
    public double getStatistic(String name, int classIndex) { return 0; }
    public double getClassWeightedAverageStatistic(String name) { return 0; }
    public String toSummaryString() { return ""; }

    public void updateStatsForClassifier(double[] dist, Instance inst) throws Exception {
      classifier += inst.weight();
    }

    public void updateStatsForPredictor(double predicted, Instance inst) {
      predictor += inst.weight();
    }

    public void updateStatsForConditionalDensityEstimator(ConditionalDensityEstimator c,
        Instance inst, double value) { }
  }

  public static class Std extends Counting implements StandardEvaluationMetric { }
  public static class IR extends Counting implements InformationRetrievalEvaluationMetric { }
  public static class IT extends Counting implements InformationTheoreticEvaluationMetric { }

  /**
   * Fails on every classifier update, so a test can check that aggregation keeps going for the
   * other metrics.
   */
  public static class Throwing extends Std {
    public void updateStatsForClassifier(double[] dist, Instance inst) throws Exception {
      throw new Exception("fails");
    }
  }

  @BeforeClass
  public static void register() {
    for (Class<?> c : new Class<?>[] { Std.class, IR.class, IT.class }) {
      PluginManager.addPlugin(TYPE, c.getSimpleName(), c.getName());
    }
  }

  /** The class attribute only; three instances of total weight 4.5, one of weight 2.5. */
  static Instances data(Attribute cls) {
    Instances data = new Instances("t", new ArrayList<>(Arrays.asList(cls)), 0);
    data.setClassIndex(0);
    for (double v : new double[] { 0, 1, 1 }) {
      data.add(new DenseInstance(1, new double[] { v }));
    }
    // The weight is set through data.instance(0), the instance the set holds, giving weights 2.5,
    // 1 and 1.
    data.instance(0).setWeight(2.5);
    return data;
  }

  static Instances nominal() {
    return data(new Attribute("c", Arrays.asList("a", "b")));
  }

  static Evaluation evaluate(Instances data, boolean discard) throws Exception {
    Classifier zeroR = new ZeroR();
    zeroR.buildClassifier(data);
    Evaluation eval = new Evaluation(data);
    // With discard true the evaluation keeps no predictions, so none can be replayed into metrics.
    eval.setDiscardPredictions(discard);
    eval.evaluateModel(zeroR, data);
    return eval;
  }

  static double stat(Evaluation eval, String metric, String name) {
    return eval.getPluginMetric(metric).getStatistic(name);
  }

  @Test
  public void nominalPredictionsReachEveryPluginMetric() throws Exception {
    Instances data = nominal();
    AggregateableEvaluationExt all = new AggregateableEvaluationExt(data);
    all.aggregate(evaluate(data, false));
    all.aggregate(evaluate(data, false));
    // Two aggregations of weight 4.5 give 9, and every metric kind, IR included, receives all 9
    // through the classifier path.
    assertEquals(9, all.numInstances(), 0);
    for (String m : new String[] { "Std", "IR", "IT" }) {
      assertEquals(m, 9, stat(all, m, "classifier"), 0);
    }
  }

  @Test
  public void numericPredictionsReachStandardAndInformationTheoreticMetrics() throws Exception {
    Instances data = data(new Attribute("x"));
    AggregateableEvaluationExt all = new AggregateableEvaluationExt(data);
    all.aggregate(evaluate(data, false));
    assertEquals(4.5, stat(all, "Std", "predictor"), 0);
    assertEquals(4.5, stat(all, "IT", "predictor"), 0);
    // For a numeric class Std and IT get 4.5 through the predictor path, while Std's classifier
    // path and IR get nothing, so the sum is 0.
    assertEquals(0, stat(all, "Std", "classifier") + stat(all, "IR", "classifier"), 0);
  }

  @Test
  public void discardedPredictionsAndAFailingMetricLeaveTheOthersRight() throws Exception {
    Instances data = nominal();
    // Both evaluations are built before Throwing is registered; the aggregate, constructed
    // afterwards, does include it.
    Evaluation discarded = evaluate(data, true), kept = evaluate(data, false);
    PluginManager.addPlugin(TYPE, "Throwing", Throwing.class.getName());
    PrintStream err = System.err;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    try {
      System.setErr(new PrintStream(captured, true));
      AggregateableEvaluationExt all = new AggregateableEvaluationExt(data, new CostMatrix(2));
      all.aggregate(discarded);
      all.aggregate(kept);
      // The discarded evaluation still adds its weight to the instance count, but only the kept
      // one's 4.5 reaches the metrics.
      assertEquals(9, all.numInstances(), 0);
      assertEquals(4.5, stat(all, "Std", "classifier"), 0);
      assertEquals(4.5, stat(all, "IT", "classifier"), 0);
    } finally {
      System.setErr(err);
      // Removing Throwing keeps it out of the other tests' evaluations.
      PluginManager.removePlugin(TYPE, "Throwing");
    }
    // The failure must have been reported on the captured error stream, not thrown.
    assertTrue(captured.toString().contains("Failed to aggregate statistic for"));
  }

  @Test
  public void startingFromAnEvaluationCountsItOnlyWhenAggregated() throws Exception {
    Evaluation first = evaluate(nominal(), false);
    AggregateableEvaluationExt all = new AggregateableEvaluationExt(first);
    all.aggregate(first);
    all.aggregate(evaluate(nominal(), false));
    // The evaluation passed to the constructor adds nothing until it is aggregated, so the
    // metric's 9 matches the instance count of 9.
    assertEquals(all.numInstances(), stat(all, "Std", "classifier"), 0);
  }
}
