/*
 * Writes entity rows to database tables with batched parameterised SQL that is built from entity
 * metadata. Inserts turn the input list into DynamicObjects and take the first object's entity
 * type to build one INSERT statement. That INSERT is run in chunks of batchSize. Updates come in
 * three forms: by the id property with a chosen set of properties, by a SqlEntity that names
 * update and condition fields, or by a ready SQL string from Constants or SqlInfo, where a
 * callback fills each row's parameters. Null values are replaced by per-type defaults and dates
 * become Timestamps before binding. The transactional variants run the work in a new transaction
 * and turn any failure into an error result.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.exception.UpdateException;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.domain.SqlEntity;
import kd.tmc.fpm.business.dataproc.save.domain.UpdateResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.service.DataParamFillBack;
import kd.tmc.fpm.business.utils.CommonUtils;

import org.apache.commons.compress.utils.Lists;

/**
 * One instance holds a mutable batchSize, so calling batchExecuteSize changes the chunking of
 * every later call on that same instance.
 */
public class DataSaveServiceImpl implements IDataSaveService {

    private static Log logger = LogFactory.getLog(DataSaveServiceImpl.class);

    /**
     * Default number of rows sent in one DB.executeBatch call.
     */
    public static final int BATCH_EXECUTE_SIZE = 1000;

    /**
     * Chunk size read by every chunking loop below. It must be positive, because those loops
     * advance their index only by this amount.
     */
    private int batchSize = BATCH_EXECUTE_SIZE;

    /**
     * Uses the TMC route and never throws: a failure comes back as an error result.
     */
    @Override
    public <T, P> FpmOperateResult<Void> saveEntryData(List<T> dataList, P pk) {
        return saveEntryData(DBRouteConst.TMC, dataList, pk, false);
    }

    /**
     * Same insert on the TMC route, but failures propagate as exceptions instead of error results.
     */
    @Override
    public <T, P> FpmOperateResult<Void> saveEntryDataThrow(List<T> dataList, P pkValue) {
        return saveEntryData(DBRouteConst.TMC, dataList, pkValue, true);
    }

    @Override
    public <T, P> FpmOperateResult<Void> saveEntryData(DBRoute dbRoute, List<T> dataList, P pkValue, boolean throwException) {
        // Empty input succeeds without touching the database.
        if (EmptyUtil.isEmpty(dataList)) {
            return FpmOperateResult.success();
        }
        try {
            // Every row is written with SQL built from the first element's entity type, so all
            // elements must share that type.
            List<DynamicObject> dynamicObjectList = ConverterUtils.convertList(DynamicObject.class, dataList);
            if (EmptyUtil.isEmpty(dynamicObjectList)) {
                return FpmOperateResult.success();
            }
            DynamicObject dynamicObject = dynamicObjectList.get(0);
            IDataEntityType dataEntityType = dynamicObject.getDataEntityType();
            // Only persisted properties that have a column alias become columns. The order of this
            // list fixes both the column order and the parameter order used in save.
            List<IDataEntityProperty> properties = dataEntityType.getProperties().stream()
                    .filter(p -> !p.isDbIgnore())
                    .filter(p -> EmptyUtil.isNoEmpty(p.getAlias()))
                    .collect(Collectors.toList());
            // An entity with no mappable columns inserts nothing and still reports success.
            if (EmptyUtil.isEmpty(properties)) {
                return FpmOperateResult.success();
            }

            StringBuilder sql = new StringBuilder();
            sql.append("insert into ").append(dataEntityType.getAlias());
            StringBuilder placeHolder = new StringBuilder();
            // A non-empty pkValue adds a leading fid column, and save binds that same value into
            // every row.
            if (EmptyUtil.isNoEmpty(pkValue)) {
                sql.append(" (fid");
                placeHolder.append("?");
            } else {
                sql.append(" (");
            }
            for (int i = 0; i < properties.size(); i++) {
                // 无外部主键时，第一个字段前不加分隔符
                String separator = (i == 0 && EmptyUtil.isEmpty(pkValue)) ? "" : ",";
                sql.append(separator).append(properties.get(i).getAlias());
                placeHolder.append(separator).append("?");
            }
            // Worked case: with aliases fa and fb plus a pk, this yields "insert into T
            // (fid,fa,fb) VALUES ( ?,?,?)"; without a pk it yields "(fa,fb) VALUES ( ?,?)".
            sql.append(") VALUES ( ").append(placeHolder).append(")");

            String realSql = sql.toString();
            int index = 0;
            // Full chunks go first and the remainder follows. For 2500 rows and a size of 1000,
            // the chunks are 0-1000 and 1000-2000, then 2000-2500 through the check below.
            while (index + batchSize <= dynamicObjectList.size()) {
                List<DynamicObject> subList = dynamicObjectList.subList(index, index + batchSize);
                save(dbRoute, subList, realSql, properties, pkValue);
                index += batchSize;
            }
            if (index < dynamicObjectList.size()) {
                save(dbRoute, dynamicObjectList.subList(index, dynamicObjectList.size()), realSql, properties, pkValue);
            }
        } catch (Exception e) {
            // Chunks executed before a failure are not reverted by this method. Whether they
            // persist depends on the surrounding transaction.
            logger.error(e.getMessage(), e);
            if (throwException) {
                throw e;
            }
            return FpmOperateResult.error(e.getMessage());
        }

        return FpmOperateResult.success();
    }

    /**
     * Null is treated as nothing to save. Otherwise the single entity goes through saveEntityList,
     * which throws on failure.
     */
    @Override
    public <T> FpmOperateResult<Void> saveEntity(T entity) {

        if (Objects.isNull(entity)) {
            return FpmOperateResult.success();
        }

        return saveEntityList(Collections.singletonList(entity));
    }

    @Override
    public <T> FpmOperateResult<Void> saveEntityList(List<T> dataList) {
        return saveEntityList(DBRouteConst.TMC, dataList);
    }

    /**
     * Inserts without an fid column and with throwException set, so errors reach the caller as
     * exceptions.
     */
    @Override
    public <T> FpmOperateResult<Void> saveEntityList(DBRoute dbRoute, List<T> dataList) {
        if (EmptyUtil.isEmpty(dataList)) {
            return FpmOperateResult.success();
        }
        return saveEntryData(dbRoute, dataList, null, true);
    }

    /**
     * 批量保存
     *
     * @param dbRoute           数据库
     * @param dynamicObjectList 待保存数据
     * @param realSql           sql语句
     * @param properties        字段属性
     * @param pk                pk
     */
    public <P> void save(DBRoute dbRoute, List<DynamicObject> dynamicObjectList, String realSql, List<IDataEntityProperty> properties, P pk) {
        if (EmptyUtil.isEmpty(dynamicObjectList)) {
            return;
        }
        logger.info("sql:{}", realSql);
        List<Object[]> params = new ArrayList<>(dynamicObjectList.size());
        // One slot per column, plus a leading slot when a pk is given.
        int size = EmptyUtil.isEmpty(pk) ? properties.size() : properties.size() + 1;
        for (DynamicObject dy : dynamicObjectList) {
            Object[] param = new Object[size];
            int j = 0;
            // The pk sits at index 0 to match the fid column that heads the INSERT column list.
            if (EmptyUtil.isNoEmpty(pk)) {
                param[j] = pk;
                j++;
            }
            for (int i = 0; i < properties.size(); i++) {
                IDataEntityProperty property = properties.get(i);
                String propertyName = property.getName();
                // Values are read by property name in the same order as the column aliases, so
                // each value lines up with its placeholder.
                param[j] = formatValueIfNeed(property, dy.get(propertyName));
                j++;
            }
            params.add(param);
        }
        // One batch call per chunk, reusing the same SQL text for every row.
        DB.executeBatch(dbRoute, realSql, params);
    }

    private Object formatValueIfNeed(IDataEntityProperty property, Object val) {
        // Nulls are first replaced by a per-type default. Any Date, including a default filled
        // with the current time, is then rebound as a Timestamp with the same milliseconds.
        Object value = fillNull(property, val);
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    /**
     * 保存分录数据-新事务中保存
     */
    @Override
    public <T, P> FpmOperateResult<Void> saveEntryDataInTransaction(List<T> dataList, P pk) {
        // Defaults the route to TMC for the new-transaction save.
        return saveEntryDataInTransaction(DBRouteConst.TMC, dataList, pk);
    }

    @Override
    public <T, P> FpmOperateResult<Void> saveEntryDataInTransaction(DBRoute dbRoute, List<T> dataList, P pkValue) {
        // The save runs in a new transaction, separate from the caller's. Errors are rethrown out
        // of saveEntryData so that the transaction is marked for rollback.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                FpmOperateResult result = saveEntryData(dbRoute, dataList, pkValue, true);
                return result;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // Marking rollback before the handle closes undoes only the new transaction. The
                // exception is not propagated, so the caller only sees an error result.
                tx.markRollback();
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }

    /**
     * 更新实体数据,更新主键为id
     *
     * @param entity       实体对象
     * @param propConsumer 更新的字段
     * @return 更新结果。如果更新结果错误，则更新失败
     */
    @Override
    public <T> FpmOperateResult<UpdateResult> updateEntity(T entity, Consumer<Set<String>> propConsumer) {

        // Uses EmptyUtil.isEmpty rather than a plain null check, and an empty entity returns
        // success without an UpdateResult.
        if (EmptyUtil.isEmpty(entity)) {
            return FpmOperateResult.success();
        }

        return updateEntityList(Collections.singletonList(entity), propConsumer);
    }

    /**
     * 批量更新实体数据,更新主键为id
     *
     * @param entity       实体对象
     * @param propConsumer 更新的字段
     * @return 更新结果。如果更新结果错误，则更新失败
     */
    @Override
    public <T> FpmOperateResult<UpdateResult> updateEntityList(List<T> entity, Consumer<Set<String>> propConsumer) {
        return updateEntityList(DBRouteConst.TMC, entity, propConsumer);
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateEntityList(DBRoute dbRoute, List<T> entity, Consumer<Set<String>> propConsumer) {

        // Empty input returns success before propCounsumer is checked, so a null consumer is only
        // rejected when there is data.
        if (EmptyUtil.isEmpty(entity)) {
            return FpmOperateResult.success();
        }

        List<DynamicObject> dynamicObjectList = ConverterUtils.convertList(DynamicObject.class, entity);
        if (EmptyUtil.isEmpty(dynamicObjectList)) {
            return FpmOperateResult.success();
        }

        if (Objects.isNull(propConsumer)) {
            throw new KDBizException("update prop Consumer must not null");
        }
        // The consumer fills this set with the property names whose columns the UPDATE should
        // write.
        Set<String> needUpdateProps = new HashSet<>(10);
        propConsumer.accept(needUpdateProps);
        Predicate<IDataEntityProperty> filter = prop -> EmptyUtil.isEmpty(needUpdateProps) || needUpdateProps.contains(prop.getName());

        DynamicObject dynamicObject = dynamicObjectList.get(0);
        IDataEntityType dataEntityType = dynamicObject.getDataEntityType();

        // Keyed by property name so that each requested name can be looked up in the loop below.
        Map<String, IDataEntityProperty> propertiesMap = dataEntityType.getProperties().stream()
                .filter(p -> !p.isDbIgnore())
                .filter(p -> EmptyUtil.isNoEmpty(p.getAlias()))
                .filter(filter::test)
                .collect(Collectors.toMap(IMetadata::getName, Function.identity()));
        // Each requested name must match a persisted property that has an alias. For example,
        // {"amount","bogus"} keeps only amount, so the sizes 1 and 2 differ and the call throws.
        if (propertiesMap.size() != needUpdateProps.size()) {
            throw new KDBizException("please confirm input update props is mapped database.");
        }
        StringBuilder sql = new StringBuilder();
        sql.append("update ").append(dataEntityType.getAlias()).append(" set ");
        List<IDataEntityProperty> properties = new ArrayList<>(needUpdateProps.size());
        // The SET order follows the set's iteration order. The properties list records the same
        // order, so update binds its values in matching positions.
        for (String prop : needUpdateProps) {
            IDataEntityProperty iDataEntityProperty = propertiesMap.get(prop);
            sql.append(iDataEntityProperty.getAlias()).append(" =?,");
            properties.add(iDataEntityProperty);
        }
        // Drops the trailing comma left by the last "=?,".
        sql.deleteCharAt(sql.length() - 1);
        // The WHERE column is the alias of the property named id. The entity type must have such a
        // property, or Optional.get throws.
        String id = dataEntityType.getProperties().stream().filter(p -> Objects.equals("id", p.getName())).findFirst().get().getAlias();
        sql.append(" where ").append(id).append(" = ?");

        String realSql = sql.toString();
        int index = 0;
        int updateResult = 0;
        UpdateResult result = new UpdateResult();
        // One consumer spans all chunks, so its counter runs across the whole list and failed
        // indexes are positions in that whole list.
        Consumer<Integer> resultConsumer = getResultConsumer(result);
        while (index + batchSize <= dynamicObjectList.size()) {
            List<DynamicObject> subList = dynamicObjectList.subList(index, index + batchSize);
            int[] update = update(dbRoute, subList, realSql, properties);
            updateResult += getTotalUpdateCount(update, resultConsumer);
            index += batchSize;
        }

        if (index < dynamicObjectList.size()) {
            int[] update = update(dbRoute, dynamicObjectList.subList(index, dynamicObjectList.size()), realSql, properties);
            updateResult += getTotalUpdateCount(update, resultConsumer);
        }
        // The total is the sum of the per-row counts from every chunk.
        result.setUpdateCount(updateResult);

        return FpmOperateResult.success(result);
    }

    private int[] update(DBRoute dbRoute, List<DynamicObject> dynamicObjectList, String realSql, List<IDataEntityProperty> properties) {
        if (EmptyUtil.isEmpty(dynamicObjectList)) {
            return new int[0];
        }
        logger.info("sql:{}", realSql);
        List<Object[]> params = new ArrayList<>(dynamicObjectList.size());
        for (DynamicObject dy : dynamicObjectList) {
            // Each row gets the SET values followed by its id in the last slot, matching "where id
            // = ?". Properties [amount, status] give [amount, status, id].
            Object[] param = new Object[properties.size() + 1];
            for (int i = 0; i < properties.size(); i++) {
                IDataEntityProperty property = properties.get(i);
                String propertyName = property.getName();
                param[i] = formatValueIfNeed(property, dy.get(propertyName));
            }

            Object pkValue = dy.get("id");
            // A row without an id stops the chunk before it executes. Chunks already sent stay
            // executed.
            if (EmptyUtil.isEmpty(pkValue)) {
                throw new KDBizException("update data where pkValue is null ...");
            }

            param[param.length - 1] = pkValue;
            params.add(param);
        }
        // Returns the per-row affected counts, which the caller sums and scans for failures.
        return DB.executeBatch(dbRoute, realSql, params);
    }

    /**
     * 更新一个实体/多个实体;
     * 注意！！！！并非主键为 id 或者 fid
     *
     * @param sqlEntity  更新的实体，包含更新的字段、条件字段、参数
     * @param biConsumer 更新字段和条件字段，对应下来设置参数
     * @return 更新结果
     */
    @Override
    public <T> FpmOperateResult<UpdateResult> update(SqlEntity<T> sqlEntity, DataParamFillBack<T, List<Object>> biConsumer) {

        // Validates the SqlEntity first. As a side effect, check may set an empty condition-field
        // string.
        check(sqlEntity);

        // The fields are split on commas without trimming, so names must not contain spaces.
        String[] split = sqlEntity.getUpdateFields().split(",");
        String[] conditionSplit = EmptyUtil.isEmpty(sqlEntity.getConditionFields()) ? new String[0] : sqlEntity.getConditionFields().split(",");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(sqlEntity.getEntityName());
        String tableName = dataEntityType.getAlias();

        StringBuilder sql = new StringBuilder();
        sql.append("update ").append(tableName).append(" set ");

        int count = 0;
        for (int i = 0; i < split.length; i++) {
            String prop = split[i];
            // Fields whose property has no alias are skipped and not counted. The callback must
            // then leave them out of its values too.
            String alias = dataEntityType.getProperty(prop).getAlias();
            if (EmptyUtil.isEmpty(alias)) {
                continue;
            }
            sql.append(alias).append(" =? ,");
            count++;
        }

        // Removes the last comma. With fields fa and fb the text becomes "update T set fa =? ,fb
        // =? ".
        sql.deleteCharAt(sql.length() - 1);

        // Condition columns are added as equality tests and also raise count. The callback must
        // therefore supply the update values first, then the condition values, in the configured
        // order.
        for (int i = 0; i < conditionSplit.length; i++) {
            String prop = conditionSplit[i];
            String alias = dataEntityType.getProperty(prop).getAlias();
            if (EmptyUtil.isEmpty(alias)) {
                continue;
            }
            count++;
            if (i == 0) {
                sql.append(" where ").append(alias).append("=?");
            } else {
                sql.append(" and ").append(alias).append("=?");
            }
        }

        List<T> entityList = sqlEntity.getEntityList();

        // This buffer is reused across chunks: it is filled up to batchSize rows, executed, then
        // cleared.
        List<Object[]> execParams = new ArrayList<>(batchSize);

        DBRoute dbRoute = sqlEntity.getDbRoute();
        String realSql = sql.toString();
        logger.info("即将更新的sql：{}", realSql);
        int updateCount = 0;
        for (T t : entityList) {
            List<Object> list = new ArrayList<>(split.length);

            biConsumer.accept(t, list);

            // A row whose value count does not match the placeholders throws. Full chunks sent
            // before that row stay executed.
            if (list.size() != count) {
                throw new KDBizException(String.format(ResManager.loadKDString("获取到的参数个数：“%1$s”跟更新字段和条件字段的总个数:“%2$s”不一致", "DataSaveServiceImpl_0", "tmc-fpm-business", new Object[0]), list.size(), count));
            }
            execParams.add(list.toArray());
            updateCount++;
            // A full chunk is flushed immediately, and the row counter restarts at zero.
            if (updateCount == batchSize) {
                DB.executeBatch(dbRoute, realSql, execParams);
                execParams.clear();
                updateCount = 0;
            }
        }

        // This path returns a success result with no UpdateResult, and the affected-row counts
        // from executeBatch are not collected.
        if (EmptyUtil.isEmpty(execParams)) {
            return FpmOperateResult.success();
        }
        DB.executeBatch(dbRoute, realSql, execParams);

        return FpmOperateResult.success();
    }

    @Override
    public void batchExecuteSize(int size) {
        // No validation is applied. The new size applies to every later batched save or update on
        // this instance.
        this.batchSize = size;
    }

    /**
     * 根据constants中配置的sql批量更新entityList
     */
    @Override
    public <T> FpmOperateResult<UpdateResult> update(Constants constants, List<T> entityList, DataParamFillBack<T, List<Object>> biConsumer) {

        String sql = constants.getSql();

        // The SQL is checked here so that the error message can name the Constants value, and
        // updateBySqlInfo checks it again.
        if (EmptyUtil.isEmpty(sql)) {
            throw new KDBizException(String.format(ResManager.loadKDString("Constants:“%1$s”对应的sql为空，请检查配置信息", "DataSaveServiceImpl_1", "tmc-fpm-business", new Object[0]), constants));
        }

        // Adapts the Constants value to SqlInfo, so the SQL and route are read from constants each
        // time they are needed.
        UpdateResult updateResult = updateBySqlInfo(new SqlInfo() {
            @Override
            public String getSql() {
                return constants.getSql();
            }

            @Override
            public DBRoute getDbRoute() {
                return constants.getDbRoute();
            }
        }, entityList, biConsumer);

        return FpmOperateResult.success(updateResult);
    }


    /**
     * 根据SqlInfo更新entityList
     */
    @Override
    public <T> UpdateResult updateBySqlInfo(SqlInfo sqlInfo, List<T> entityList, DataParamFillBack<T, List<Object>> biConsumer) {
        String sql = sqlInfo.getSql();
        if (EmptyUtil.isEmpty(sql)) {
            throw new KDBizException(ResManager.loadKDString("更新的:sql为空，请检查配置信息", "DataSaveServiceImpl_2", "tmc-fpm-business", new Object[0]));
        }
        // An empty list executes nothing and returns an UpdateResult with no counts set.
        if (EmptyUtil.isEmpty(entityList)) {
            logger.info("传入的实体对象集合不能为空，不处理...");
            return new UpdateResult();
        }

        int count = 0;
        int index = 0;

        // Counts every "?" character, including any inside string literals. "update t set fa=?,
        // fb=? where fid=?" gives 3, and the callback must then produce exactly 3 values per row.
        while ((index = sql.indexOf("?", index)) != -1) {
            count++;
            index++;
        }

        logger.info("即将更新的sql：{}", sql);

        List<Object[]> execParams = new ArrayList<>(batchSize);
        int updateCount = 0;
        int updateResult = 0;
        UpdateResult result = new UpdateResult();
        // Failed positions are numbered across the whole entityList, not per chunk.
        Consumer<Integer> resultConsumer = getResultConsumer(result);
        for (T t : entityList) {

            List<Object> list = new ArrayList<>(count);
            biConsumer.accept(t, list);
            // A row whose value count does not match the placeholders throws. Earlier full chunks
            // stay executed.
            if (list.size() != count) {
                throw new KDBizException(String.format(ResManager.loadKDString("获取到的参数个数：“%1$s”跟更新字段的占位符个数:“%2$s”不一致", "DataSaveServiceImpl_4", "tmc-fpm-business", new Object[0]), list.size(), count));
            }
            execParams.add(list.toArray());
            updateCount++;
            if (updateCount == batchSize) {
                int[] executeBatch = DB.executeBatch(sqlInfo.getDbRoute(), sql, execParams);
                updateResult += getTotalUpdateCount(executeBatch, resultConsumer);
                execParams.clear();
                updateCount = 0;
            }
        }
        // Sends the remaining rows that did not fill a whole chunk.
        if (EmptyUtil.isNoEmpty(execParams)) {
            int[] executeBatch = DB.executeBatch(sqlInfo.getDbRoute(), sql, execParams);
            updateResult += getTotalUpdateCount(executeBatch, resultConsumer);
        }
        result.setUpdateCount(updateResult);
        return result;
    }

    /**
     * 更新并校验更新结果，如果更新结果<=0 则抛出异常
     */
    @Override
    public <T> void updateAndCheckResult(Constants constants, List<T> entityList, DataParamFillBack<T, List<Object>> biConsumer) {

        // Wraps the Constants value as a SqlInfo so that the per-row checked update below is
        // shared.
        this.updateAndCheckResult(new SqlInfo() {
            @Override
            public String getSql() {
                return constants.getSql();
            }

            @Override
            public DBRoute getDbRoute() {
                return constants.getDbRoute();
            }
        }, entityList, biConsumer);
    }

    @Override
    public <T> void updateAndCheckResult(SqlInfo sqlInfo, List<T> entityList, DataParamFillBack<T, List<Object>> biConsumer) {
        // Rows run one at a time with DB.update instead of in a batch, so each row's affected
        // count can be checked before the next row runs.
        entityList.forEach(item -> {
            List<Object> objects = Lists.newArrayList();
            biConsumer.accept(item, objects);
            int updateCount = DB.update(sqlInfo.getDbRoute(), sqlInfo.getSql(), objects.toArray(new Object[]{}));
            // Zero affected rows, such as a WHERE that matched nothing, throws on that row. Rows
            // before it have already been updated by this method.
            if (updateCount <= 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("update SQL:").append(sqlInfo.getSql()).append(", param: 【").append(objects).append("】,")
                        .append("expect update count >=【1】,")
                        .append(" actual update count :【").append(updateCount).append("】").append("please try again later。");
                // The exception carries the row, the SQL, the bound values and the count, so a
                // caller can see which row failed.
                throw new UpdateException(item, sqlInfo.getSql(), objects.toArray(), updateCount, sb.toString());
            }
        });
    }


    /**
     * 仅更新一个实体
     *
     * @param constants  更新的sql配置
     * @param entity     更新的实体
     * @param biConsumer 对应下来设置参数
     */
    @Override
    public <T> FpmOperateResult<UpdateResult> updateSingle(Constants constants, T entity, DataParamFillBack<T, List<Object>> biConsumer) {
        // A null entity is a no-op success; otherwise the Constants-based batch update runs.
        if (Objects.isNull(entity)) {
            return FpmOperateResult.success();
        }
        return update(constants, Collections.singletonList(entity), biConsumer);
    }

    /**
     * 更新一个实体/多个实体
     *
     * @param sqlEntity  更新的实体，包含更新的字段、条件字段、参数
     * @param biConsumer 更新字段和条件字段，对应下来设置参数
     * @return 更新结果
     */
    @Override
    public <T> FpmOperateResult<UpdateResult> updateInTransaction(SqlEntity<T> sqlEntity, DataParamFillBack<T, List<Object>> biConsumer) {
        // The SqlEntity update runs in its own new transaction. Any exception rolls back only that
        // transaction and comes back as an error result.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                FpmOperateResult result = update(sqlEntity, biConsumer);
                return result;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                tx.markRollback();
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateInTransaction(Constants constants, List<T> entityList, DataParamFillBack<T, List<Object>> biConsumer) {
        // The UpdateResult from update is discarded, so success here carries no counts or failed
        // indexes.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                update(constants, entityList, biConsumer);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                tx.markRollback();
                return FpmOperateResult.error(e.getMessage());
            }
        }
        return FpmOperateResult.success();
    }

    /**
     * Each call takes the next position from the shared counter, and a count of zero or less
     * records that position as failed. Chunk results [1,0,1] followed by [0] mark indexes 1 and 3.
     */
    private Consumer<Integer> getResultConsumer(UpdateResult updateResult) {
        AtomicInteger atomicInteger = new AtomicInteger(0);
        return (integer) -> {
            int index = atomicInteger.getAndIncrement();
            if (integer <= 0) {
                updateResult.addFailedIndex(index);
            }
        };
    }

    /**
     * 某字段为空时，给它设置初始值
     *
     * @param property 字段
     * @param value    值
     * @return 处理后的值
     */
    private Object fillNull(IDataEntityProperty property, Object value) {
        // A non-null BigDecimal goes through CommonUtils.getIfZeroValue. Other non-null values
        // pass through unchanged.
        if (Objects.nonNull(value)) {
            if (BigDecimal.class.isInstance(value)) {
                return CommonUtils.getIfZeroValue((BigDecimal) value);
            }
            return value;
        }

        // The branches test whether the declared type accepts a boxed value, so their order
        // matters. A property declared as Object or Number already matches the Long branch and
        // gets 0L.
        Class<?> propertyType = property.getPropertyType();
        if (propertyType.isAssignableFrom(Long.class) || propertyType.isAssignableFrom(long.class)) {
            return 0L;
        } else if (propertyType.isAssignableFrom(Integer.class) || propertyType.isAssignableFrom(int.class)) {
            return 0;
        } else if (propertyType.isAssignableFrom(String.class)) {
            return "";
        } else if (propertyType.isAssignableFrom(Date.class)) {
            // A null date gets the current time, and formatValueIfNeed then turns it into a
            // Timestamp.
            return KDDateUtils.now();
        } else if (propertyType.isAssignableFrom(BigDecimal.class)) {
            return BigDecimal.ZERO;
        } else if (propertyType.isAssignableFrom(Float.class) || propertyType.isAssignableFrom(float.class)) {
            // Float properties also receive a double zero here.
            return 0d;
        } else if (propertyType.isAssignableFrom(Double.class) || propertyType.isAssignableFrom(double.class)) {
            return 0d;
        } else if (propertyType.isAssignableFrom(Boolean.class) || propertyType.isAssignableFrom(boolean.class)) {
            return false;
        } else if (propertyType.isAssignableFrom(Character.class) || propertyType.isAssignableFrom(char.class)) {
            return "";
        } else {
            // Any other type aborts the whole insert or update with an exception.
            throw new KDBizException("unKnow type：" + propertyType.getName());
        }
    }

    private int getTotalUpdateCount(int[] updateRowArr, Consumer<Integer> resultConsumer) {
        // Null or empty results count as zero and do not advance the failure counter.
        if (Objects.isNull(updateRowArr) || updateRowArr.length == 0) {
            return 0;
        }
        int updateCount = 0;
        // Sums the per-row counts and passes each one to the consumer in order, so failed
        // positions stay aligned with the input rows.
        for (int i = 0; i < updateRowArr.length; i++) {
            updateCount += updateRowArr[i];
            resultConsumer.accept(updateRowArr[i]);
        }

        return updateCount;
    }

    /**
     * Requires an entity name, update fields and a non-empty entity list. Condition fields may be
     * empty only when isNeedCondition is false, in which case they are set to an empty string.
     */
    private <T> void check(SqlEntity<T> sqlEntity) {
        String entityName = sqlEntity.getEntityName();
        if (EmptyUtil.isEmpty(entityName)) {
            throw new KDBizException(ResManager.loadKDString("更新对实体编码不能为空", "DataSaveServiceImpl_5", "tmc-fpm-business", new Object[0]));
        }

        String updateFields = sqlEntity.getUpdateFields();
        if (EmptyUtil.isEmpty(updateFields)) {
            throw new KDBizException(ResManager.loadKDString("更新字段属性不能为空", "DataSaveServiceImpl_6", "tmc-fpm-business", new Object[0]));
        }

        String conditionFields = sqlEntity.getConditionFields();
        if (EmptyUtil.isEmpty(conditionFields)) {
            if (sqlEntity.isNeedCondition()) {
                throw new KDBizException(ResManager.loadKDString("需要更新条件，且更新条件字段为空", "DataSaveServiceImpl_7", "tmc-fpm-business", new Object[0]));
            }
            //表明有些更新情况不需要更新条件
            sqlEntity.setConditionFields("");
        }

        List<T> entityList = sqlEntity.getEntityList();
        if (EmptyUtil.isEmpty(entityList)) {
            throw new KDBizException(ResManager.loadKDString("传入的实体对象集合不能为空", "DataSaveServiceImpl_8", "tmc-fpm-business", new Object[0]));
        }
    }

}
