/*
 * Streams rows from a DataSet supplied by a subclass, converts each row to T and passes them to
 * doUpgrade in batches of getBatchSize(). Each batch runs in its own new transaction. A batch that
 * throws is logged and rolled back, but earlier batches stay committed and later ones still run.
 * The DataSet is closed in finally whether or not the loop finished.
 */
package kd.tmc.fpm.business.mvc.service.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;
import kd.tmc.fpm.business.utils.DataSetUtil;

/**
 *  抽象处理大数据升级，按批次在独立事务中更新数据
 *
 **/
public abstract class AbstractUpgradeService<T> implements IUpgradeService {

    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public void updateData() {
        logger.info("updateData begin：");
        DataSet dataSet = getDataSet();
        if (dataSet == null) {
            return;
        }
        try {
            // 最后1个未满批次的数据 也需要更新
            int batchSize = getBatchSize();
            int totalCount = 0;
            List<T> list = new ArrayList<>(batchSize);
            // totalCount counts the rows read so far and is passed on only so the batch number can
            // be logged.
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                list.add(convert(row));
                totalCount++;
                // doUpgrade gets this same list instance, and the list is cleared right after the
                // call, so subclasses must not keep a reference to it.
                if (list.size() == batchSize) {
                    inTransaction(list, totalCount);
                    list.clear();
                }
            }
            // This sends the last, partly filled batch. For example, 2500 rows with a batch size
            // of 1000 flush at 1000, at 2000, and then the remaining 500 here.
            if (EmptyUtil.isNoEmpty(list)) {
                inTransaction(list, totalCount);
            }
            logger.info("updateData end,total size:{}", totalCount);
        } finally {
            DataSetUtil.closeDataSet(dataSet);
        }
    }

    private void inTransaction(List<T> list, int totalCount) {
        if (EmptyUtil.isEmpty(list)) {
            return;
        }
        int batchSize = getBatchSize();
        // The batch number is the ceiling of totalCount divided by batchSize: 2500 gives 2 plus 1,
        // which is 3, and 2000 gives exactly 2.
        int batch = totalCount / batchSize;
        if (totalCount % batchSize != 0) {
            batch++;
        }
        String message = "current total size: " + totalCount + ",the batch of " + batch + " will upgrade ,current batch size:" + list.size();
        logger.info(message);
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 具体业务实体 自行更新
                doUpgrade(list);
            } catch (Exception e) {
                logger.error(message + "has exception, message: " + e.getMessage(), e);
                // The exception is not rethrown, so updateData goes on with the next batch after
                // this one is rolled back.
                txHandle.markRollback();
            }
        }
    }

    /**
     * 按照批次移植数据
     *
     * @param list 数据实体.
     */
    protected abstract void doUpgrade(List<T> list);

    /**
     * 将数据流行转换成对象
     *
     * @param row 数据流行.
     * @return T
     */
    abstract T convert(Row row);

    /**
     * 获取升级数据集
     *
     * @return {@link DataSet}
     */
    abstract DataSet getDataSet();

    /**
     * 查询dataset 每个批次的数据量
     *
     * @return int
     **/
    protected int getBatchSize() {
        // Subclasses may override this value. It must be positive, because inTransaction divides
        // by it.
        return 1000;
    }

}
