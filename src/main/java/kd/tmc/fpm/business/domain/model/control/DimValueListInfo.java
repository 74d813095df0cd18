package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;

public class DimValueListInfo implements Serializable {
    private Object dimValueList;
    private List<Dimension> dimensionList;
    private boolean empty;

    public Object getDimValueList() {
        return dimValueList;
    }

    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    public boolean isEmpty() {
        return empty;
    }
}
