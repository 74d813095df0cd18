package kd.tmc.fpm.business.domain.formula;

import java.util.List;

/**
 * Applies changed values to report data and recalculates what the formulas derive from them.
 *
 * @param <T> the kind of value that is changed
 */
public interface IReportFormulaManager<T> {

    /**
     * @return the values changed by the update, the updated one included
     */
    List<T> updateData(T updateVal);

    /**
     * The list form of the update. It returns every value the update changes, the given ones
     * included.
     */
    List<T> updateData(List<T> updateValList);

    /**
     * Finds the data that a change of the given data affects; by default the data that an update
     * with them recalculates.
     */
    default List<T> findEffectData(List<T> sourceData) {
        // The default does not just look: it runs a full update, recalculating as a side effect.
        // Override it where finding must not change data.
        return updateData(sourceData);
    }
}
