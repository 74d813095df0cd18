/*
 * Maps the members of a dimension to the base data of a main entity type and, optionally, an
 * assist entity type, through a list of mapping lines. It is a plain serializable bean that holds
 * these settings without checks of its own.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;
import java.util.List;

/**
 * A mapping between the members of a dimension and the base data of a business entity.
 */
public class DimMemberMapping implements Serializable {
    private String assistEntityType;
    private Long id;
    private String mainEntityType;
    /**
     * Null until set, not an empty list, so a caller iterating it must check first.
     */
    private List<MappingInfo> mappings;
    private String name;
    /**
     * Primitive boolean, false until set.
     */
    private boolean assistEntity;
    private Long dimId;
    private String number;

    public String getAssistEntityType() {
        return assistEntityType;
    }

    public void setAssistEntityType(String assistEntityType) {
        this.assistEntityType = assistEntityType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMainEntityType() {
        return mainEntityType;
    }

    public void setMainEntityType(String mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    public List<MappingInfo> getMappings() {
        return mappings;
    }

    public void setMappings(List<MappingInfo> mappings) {
        this.mappings = mappings;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAssistEntity() {
        return assistEntity;
    }

    public void setAssistEntity(boolean assistEntity) {
        this.assistEntity = assistEntity;
    }

    /**
     * Dimension id and number have setters only, so they cannot be read back through this class.
     */
    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
