package kd.tmc.fpm.business.dataproc.save.domain;

import java.io.Serializable;
import java.util.List;

import kd.bos.db.DBRoute;

public class SqlEntity<T> implements Serializable {
    private String conditionFields;
    private DBRoute dbRoute;
    private List<T> entityList;
    private String entityName;
    private String updateFields;
    private boolean needCondition;

    public String getConditionFields() {
        return conditionFields;
    }

    public void setConditionFields(String conditionFields) {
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
