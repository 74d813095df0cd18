package kd.tmc.fpm.business.dataproc.save.domain;

import java.io.Serializable;
import java.util.List;

import kd.bos.db.DBRoute;

/**
 * A custom update of an entity's table: the fields to set, the condition fields and the beans that give the values.
 */
public class SqlEntity<T> implements Serializable {
    /**
     * The only non-final field, so the condition can be replaced after construction.
     */
    private String conditionFields;

    private final String entityName;
    private final String updateFields;
    /**
     * Kept as passed, not copied; updating a list the caller still changes will see those changes.
     */
    private final List<T> entityList;
    private final boolean needCondition;
    /**
     * The route is fixed per instance, so updates on another database need another instance.
     */
    private final DBRoute dbRoute;

    /**
     * @param entityName      the entity whose table is updated
     * @param updateFields    the fields to set, comma separated
     * @param conditionFields the fields of the where clause, comma separated
     * @param entityList      the beans whose values the statements take
     * @param needCondition   whether an update without condition fields is refused
     * @param dbRoute         the database of the table
     */
    public SqlEntity(String entityName, String updateFields, String conditionFields, List<T> entityList,
                     boolean needCondition, DBRoute dbRoute) {
        this.entityName = entityName;
        this.updateFields = updateFields;
        this.conditionFields = conditionFields;
        this.entityList = entityList;
        this.needCondition = needCondition;
        this.dbRoute = dbRoute;
    }

    public String getConditionFields() {
        return conditionFields;
    }

    public void setConditionFields(String conditionFields) {
        // This overrides the condition given to the constructor. With needCondition set, leaving
        // it empty makes the update refused.
        this.conditionFields = conditionFields;
    }

    public DBRoute getDbRoute() {
        return dbRoute;
    }

    public List<T> getEntityList() {
        return entityList;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getUpdateFields() {
        return updateFields;
    }

    public boolean isNeedCondition() {
        return needCondition;
    }
}
