package kd.tmc.fpm.business.spread.export.excel.unit;

/**
 * Gives the workbook object (e.g. a cell style) for a source object, sharing one per kind.
 *
 * @param <E> the workbook object
 * @param <S> the source object
 */
public interface IEntityUnit<E, S> {

    /**
     * Equal sources are to give the same workbook object, so the workbook does not fill up with
     * duplicates.
     */
    E obtainEntityUnit(S source);
}
