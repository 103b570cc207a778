package com.zaltenex.jface;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.ui.IMemento;

/**
 * A collection of JFace helper methods
 */
public class JFaceHelper {

    /**
     * Restore the sash form weigths. If memento is null, the default weights are used.
     * @param sashForm the sash form to restore
     * @param memento the memento to restore from
     * @param id the id to save the sash weights under
     * @param defaultWeight1 the first weight to set
     * @param defaultWeight2 the second weight to set
     */
    public static void setWeigths(SashForm sashForm, IMemento memento, String id, int defaultWeight1, int defaultWeight2) {
        // The two stored weights are used only if both are present; otherwise both defaults are
        // kept.
        int[] weightArray = new int[] { defaultWeight1, defaultWeight2 };

        if (memento != null) {
            IMemento sub = memento.getChild(id);
            if (sub != null) {
                Integer weight1 = sub.getInteger("weight.1");
                Integer weight2 = sub.getInteger("weight.2");
                if (weight1 != null && weight2 != null) {
                    weightArray[0] = weight1;
                    weightArray[1] = weight2;
                }
            }
        }

        try {
            // SashForm rejects a weight count that does not match its children, and a stored pair
            // could be stale.
            sashForm.setWeights(weightArray);
        } catch (Exception e) {
            // if the restored weights are rejected, reset to the default values
            weightArray[0] = defaultWeight1;
            weightArray[1] = defaultWeight2;
            sashForm.setWeights(weightArray);
        }
    }

    public static void saveWeights(SashForm sashForm, IMemento memento, String id) {
        if (sashForm != null) {
            // Memento must not be null when the sash form exists; an existing child is
            // overwritten.
            IMemento sub = memento.getChild(id);
            if (sub == null)
                sub = memento.createChild(id);

            // Expects at least two weights; a sash form with fewer children throws here.
            int[] weigths = sashForm.getWeights();
            sub.putInteger("weight.1", weigths[0]);
            sub.putInteger("weight.2", weigths[1]);
        }
    }
}
