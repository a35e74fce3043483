/*
 * Registers ExampleMetric as a plugin evaluation metric, then cross-validates a REPTree over four
 * folds of the ARFF file named by the first argument. Each fold's Evaluation is merged into one
 * AggregateableEvaluationExt, whose summary is printed. ExampleMetric builds its statistic from
 * two running sums, and reads the class type from its base evaluation's header. Registration comes
 * before any Evaluation is built, so that the fold evaluations pick the metric up.
 */
package weka.classifiers;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import weka.classifiers.evaluation.AbstractEvaluationMetric;
import weka.classifiers.evaluation.StandardEvaluationMetric;
import weka.classifiers.trees.REPTree;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.PluginManager;
import weka.core.Utils;
import weka.core.converters.ConverterUtils.DataSource;

/** Cross-validates REPTree on an ARFF file and prints the aggregated folds' summary. */
public class AggregateExample {

  /**
   * % correct for a nominal class, mean absolute error for a numeric one. Weka's summary shows a
   * standard metric that applies to one kind of class only, so it applies to its evaluation's.
   */
  public static class ExampleMetric extends AbstractEvaluationMetric
      implements StandardEvaluationMetric {

    /**
     * m_sum is the weight of correct predictions for a nominal class, or the weighted absolute
     * error for a numeric one; m_weight is the total instance weight, and their ratio is the
     * statistic.
     */
    private double m_sum, m_weight;

    public boolean appliesToNominalClass() { return nominal(); }
    public boolean appliesToNumericClass() { return !nominal(); }
    public String getMetricName() { return "ExampleMetric"; }
    public String getMetricDescription() { return ""; }
    public List<String> getStatisticNames() { return new ArrayList<>(); }

    public double getStatistic(String name) {
      // Correct weight 3 out of total weight 4 gives 3 / 4 * 100 = 75; with no instances seen the
      // result is 0 / 0, which is NaN.
      return m_sum / m_weight * (nominal() ? 100 : 1);
    }

    public void updateStatsForClassifier(double[] dist, Instance inst) {
      m_weight += inst.weight();
      if (Utils.maxIndex(dist) == (int) inst.classValue()) {
        m_sum += inst.weight();
      }
    }

    public void updateStatsForPredictor(double predicted, Instance inst) {
      m_weight += inst.weight();
      // Predicted 2.5, actual 1 and weight 2 add 2 * 1.5 = 3 to the error sum.
      m_sum += inst.weight() * Math.abs(predicted - inst.classValue());
    }

    public String toSummaryString() {
      return Utils.padRight(nominal() ? "Plugin % correct" : "Plugin mean absolute error", 35)
          + Utils.doubleToString(getStatistic(null), 12, 4) + "\n";
    }

    private boolean nominal() {
      return m_baseEvaluation.getHeader().classAttribute().isNominal();
    }
  }

  public static void main(String[] args) throws Exception {
    PluginManager.addPlugin(AbstractEvaluationMetric.class.getName(), "ExampleMetric",
        ExampleMetric.class.getName());
    Instances data = DataSource.read(args[0]);
    data.setClassIndex(data.numAttributes() - 1);
    int folds = 4;
    // A fixed seed makes the fold split repeatable; stratifying needs a nominal class, so numeric
    // data stays unstratified.
    data.randomize(new Random(1));
    if (data.classAttribute().isNominal()) {
      data.stratify(folds);
    }
    // The aggregate gets a header with no instances, so it holds only what the folds add.
    AggregateableEvaluationExt all = new AggregateableEvaluationExt(new Instances(data, 0));
    for (int i = 0; i < folds; i++) {
      Instances train = data.trainCV(folds, i);
      Classifier tree = new REPTree();
      tree.buildClassifier(train);
      Evaluation fold = new Evaluation(train);
      fold.evaluateModel(tree, data.testCV(folds, i));
      all.aggregate(fold);
    }
    System.out.println(all.toSummaryString());
  }
}
