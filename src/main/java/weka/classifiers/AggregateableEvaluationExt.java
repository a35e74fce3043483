package weka.classifiers;

import java.util.ArrayList;
import java.util.List;

import weka.classifiers.evaluation.AbstractEvaluationMetric;
import weka.classifiers.evaluation.InformationRetrievalEvaluationMetric;
import weka.classifiers.evaluation.InformationTheoreticEvaluationMetric;
import weka.classifiers.evaluation.NominalPrediction;
import weka.classifiers.evaluation.NumericPrediction;
import weka.classifiers.evaluation.Prediction;
import weka.classifiers.evaluation.StandardEvaluationMetric;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;

/**
 * Extends AggregateableEvaluation so that plugin evaluation metrics get
 * updated as well. When aggregating, only the internal stats get
 * stored/aggregated (i.e., counts of confusion matrices for nominal
 * predictions, for instance), but instances are not added to plugin
 * evaluation objects, so these cannot conduct their calculations.
 * 
 * <br><br>
 * This class re-instantiates the instances from the stored predictions,
 * keeping only the weight and the actual class value in a temporary
 * Instances object, and feeds them to the plugin metrics.
 * 
 * @see AggregateableEvaluation
 */
public class AggregateableEvaluationExt extends AggregateableEvaluation {

  private static final long serialVersionUID = -6834419290844510454L;

  public AggregateableEvaluationExt(Instances data) throws Exception {
    super(data);
  }

  public AggregateableEvaluationExt(Instances data, CostMatrix costMatrix)
      throws Exception {
    super(data, costMatrix);
  }

  public AggregateableEvaluationExt(Evaluation eval) throws Exception {
    super(eval);
  }

  @Override
  public void aggregate(Evaluation evaluation) {
    super.aggregate(evaluation);
    // Base statistics are aggregated first; plugin metrics only learn of the other evaluation's
    // predictions through addPredictions.
    addPredictions(evaluation);
  }

  /**
   * Re-creates "instance information" for all predictions
   * (weight, actual class value) and updates this object's plugin metrics
   * with them.
   * 
   * @param eval the evaluation whose predictions are added
   */
  protected void addPredictions(Evaluation eval) {
    // Without stored predictions the plugin metrics skip this evaluation while the base statistics
    // still include it.
    if (eval.predictions() == null) {
      // prediction information was not stored
      return;
    }

    List<AbstractEvaluationMetric> metrics = getPluginMetrics();
    if (metrics == null) {
      // no metrics to calculate with prediction
      return;
    }

    /*
     * create new Instances object holding only the class attribute;
     * it is set as dataset for each rebuilt instance
     */
    ArrayList<Attribute> atts = new ArrayList<>();
    atts.add((Attribute) eval.getHeader().classAttribute().copy());
    Instances data = new Instances(eval.getHeader().relationName(), atts, 0);
    // The class attribute is the only attribute, so the class index is 0 and classValue() of each
    // rebuilt instance returns the actual value.
    data.setClassIndex(data.numAttributes() - 1);

    for (Prediction pred : eval.predictions()) {
      NominalPrediction nominal = null;
      NumericPrediction numeric = null;

      if (pred instanceof NominalPrediction) {
        nominal = (NominalPrediction) pred;
      } else if (pred instanceof NumericPrediction) {
        numeric = (NumericPrediction) pred;
      } else {
        // unknown prediction type, skip it
        continue;
      }

      // rebuild instance for weight and class value
      Instance instance = new DenseInstance(pred.weight(),
          new double[] { pred.actual() });
      // Metrics read the class value and attribute through the dataset; an instance without one
      // has no class index to look these up.
      instance.setDataset(data);

      for (AbstractEvaluationMetric m : metrics) {
        try {
          if (nominal != null) {
            if (m instanceof StandardEvaluationMetric) {
              ((StandardEvaluationMetric) m).updateStatsForClassifier(
                  nominal.distribution(), instance);
            } else if (m instanceof InformationRetrievalEvaluationMetric) {
              ((InformationRetrievalEvaluationMetric) m).updateStatsForClassifier(
                  nominal.distribution(), instance);
            } else if (m instanceof InformationTheoreticEvaluationMetric) {
              ((InformationTheoreticEvaluationMetric) m).updateStatsForClassifier(
                  nominal.distribution(), instance);
            }
          }

          // Numeric predictions update only standard and information-theoretic metrics;
          // information-retrieval metrics get nominal predictions only.
          if (numeric != null) {
            if (m instanceof StandardEvaluationMetric) {
              ((StandardEvaluationMetric) m).updateStatsForPredictor(
                  numeric.predicted(), instance);
            } else if (m instanceof InformationTheoreticEvaluationMetric) {
              ((InformationTheoreticEvaluationMetric) m).updateStatsForPredictor(
                  numeric.predicted(), instance);
            }
          }
        } catch (Exception e) {
          // don't fail, simply notify user. info will just be
          // lost
          System.err.println("Failed to aggregate statistic for: "+m);
          // A failing metric loses only this prediction's contribution; other metrics and
          // predictions still update.
          e.printStackTrace();
        }
      }
    }
  }
}
