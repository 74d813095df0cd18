/*
 * Keeps, for each entity type name, a map from the ids that records had in an import file to the
 * ids they get in the target system, plus the DynamicObject registered under each new id. A pool
 * is created on the first register call for an entity name and then reused, so registrations from
 * many calls build up in one place. register gives the record a generated id and writes it into
 * the object, while registerExists keeps the record's own id as both old and new id. Lookups by
 * old id return 0 and lookups by new id return null when nothing matches. clear empties every pool
 * and then drops them all.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.idpool;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BodySystemImportIdPool {

    // 空池子
    private static final IdPool EMPTY_POLL = new IdPool(Collections.emptyMap());

    /**
     * 独立一个单据一个池子
     * Key  - 单据标识
     * <p>
     * 常用单据已在此处定义Getter方便获取
     */
    private final Map<String, IdPool> idPollMap = new HashMap<>(16);

    // 常见池子 -------------------------------------------------------------------------------------------------------

    public IdPool getIdPool(String entityNumber) {
        // 获取不到时获取空池，防止空指针，但无法获取所需数据或者操作数据，抛异常
        return idPollMap.getOrDefault(entityNumber, EMPTY_POLL);
    }

    public IdPool system() {
        return getIdPool("fpm_bodysysmanage");
    }

    // 维度-维度成员
    public IdPool dimMember() {
        return getIdPool("fpm_member");
    }

    // 维度
    public IdPool dimension() {
        return getIdPool("fpm_dimension");
    }

    // Operations -----------------------------------------------------------------------------------------------------

    public IdPool register(String entityNumber) {
        // computeIfAbsent makes the pool on the first call and returns the same pool afterwards,
        // so repeated registrations for one entity name collect in one pool.
        return idPollMap.computeIfAbsent(entityNumber, k -> new IdPool());
    }

    /**
     * 注册关联
     *
     * @param oldId         原单据Id
     * @param dynamicObject 动态实体
     * @return 新单据Id
     */
    public Long register(Long oldId, DynamicObject dynamicObject) {
        // The pool is chosen by the entity type name of the object itself, so callers need not
        // know the entity number.
        return register(dynamicObject.getDataEntityType().getName())
                .register(oldId, dynamicObject);
    }

    /**
     * 注册关联(新旧Id相同)
     * 已经存在的动态实体
     *
     * @param dynamicObject 动态实体
     * @return 新单据Id
     */
    public Long registerExists(DynamicObject dynamicObject) {
        return register(dynamicObject.getDataEntityType().getName())
                .registerExists(dynamicObject);
    }

    /**
     * 注册关联
     * 已经存在的动态实体
     *
     * @param dynamicObjectList 动态实体集合
     * @return 新单据Id
     */
    public List<Long> batchRegisterExists(List<DynamicObject> dynamicObjectList) {
        if (EmptyUtil.isEmpty(dynamicObjectList)) {
            return Collections.emptyList();
        }
        // The pool is picked from the first element's type only, and every element of the list is
        // registered into that one pool.
        return register(dynamicObjectList.get(0).getDataEntityType().getName())
                .batchRegisterExists(dynamicObjectList);
    }

    public void clear() {
        // Each pool is emptied before the map is cleared, so IdPool references already handed out
        // become empty too.
        idPollMap.values().forEach(IdPool::clear);
        idPollMap.clear();
    }

    /**
     * Id池, 维护Id对应关系
     * 不存在Id时一律使用"0"作为Id
     *
     */
    public static class IdPool {

        /**
         * Key  - 原单据Id
         * Value - 新单据Id
         */
        private Map<Long, Long> idPool;

        /**
         * Key  - 新单据Id
         * Value - 动态实体
         */
        private Map<Long, DynamicObjectHolder> dynamicObjectPool;

        public IdPool() {
            this.idPool = new HashMap<>(16);
            this.dynamicObjectPool = new HashMap<>(16);
        }

        /**
         * The given map is used directly as the old-to-new id map; the object map always starts
         * empty.
         */
        public IdPool(Map<Long, Long> idPool) {
            this.idPool = idPool;
            this.dynamicObjectPool = new HashMap<>(16);
        }

        /**
         * 仅获取新Id，如果获取时不存在新单据Id，应该通过注册获取
         *
         * @param oldId 旧Id
         * @return 新Id
         */
        public Long getId(Long oldId) {
            // An unregistered old id gives 0, not null, so callers can test the result against 0.
            return idPool.getOrDefault(oldId, 0L);
        }

        /**
         * 注册新Id-已存在
         * 若已存在，不处理。
         * 若不存在，判断DynamicObject的id，如果未设置则抛出异常，如果设置则保存
         *
         * @param oldId         旧Id
         * @param dynamicObject 动态实体
         * @return 新Id
         */
        public Long registerNewIdExists(Long oldId, DynamicObject dynamicObject) {
            // An existing mapping wins; the object passed in is then neither checked nor stored.
            if (idPool.containsKey(oldId)) {
                return idPool.get(oldId);
            }
            long newId = dynamicObject.getLong("id");
            // An id that EmptyUtil treats as empty means the object was never given an id, so the
            // caller must use register, which generates one.
            if (EmptyUtil.isEmpty(newId)) {
                throw new KDBizException(ResManager.loadKDString("未设置id，请调用register。", "BodySystemImportIdPool_0", "tmc-fpm-business", new Object[0]));
            }
            // Passing the object's own id as the new id keeps that id and marks the holder as
            // existing.
            return register(oldId, dynamicObject, newId);
        }

        /**
         * 注册新Id
         * 若已存在，不处理。
         * 若不存在，保存
         *
         * @param oldId         旧Id
         * @param dynamicObject 动态实体
         * @return 新Id
         */
        public Long register(Long oldId, DynamicObject dynamicObject) {
            return register(oldId, dynamicObject, 0L);
        }

        /**
         * 注册新Id
         * 若已存在，不处理。
         * 若不存在，保存
         *
         * @param oldId         旧Id
         * @param dynamicObject 动态实体
         * @param inputNewId    输入新id
         * @return 新Id
         */
        public Long register(Long oldId, DynamicObject dynamicObject, Long inputNewId) {
            // Example: register(100L, obj) passes 0, which counts as empty, so DB.genGlobalLongId
            // makes the new id. register(100L, obj, 555L) maps 100 to 555. If 100 is already
            // mapped, the stored new id is returned and inputNewId is ignored.
            Long newId = idPool.computeIfAbsent(oldId, k -> EmptyUtil.isEmpty(inputNewId) ? DB.genGlobalLongId() : inputNewId);
            // The holder is marked existing only when a new id was supplied; only the first object
            // registered under a new id is kept.
            dynamicObjectPool.computeIfAbsent(newId, k -> new DynamicObjectHolder(EmptyUtil.isNoEmpty(inputNewId), dynamicObject));
            // When the id was generated, it is written into the passed object, even if an earlier
            // object already holds this mapping.
            if (EmptyUtil.isEmpty(inputNewId)) {
                dynamicObject.set("id", newId);
            }
            return newId;
        }

        /**
         * 通过新单据Id，获取动态对象
         *
         * @param newId 新单据Id
         * @return 动态对象
         */
        public DynamicObject getDynamicObject(Long newId) {
            // An unknown new id yields a placeholder holder with a null object, so the result is
            // null rather than an exception.
            return Optional.ofNullable(dynamicObjectPool.get(newId))
                    .orElseGet(() -> new DynamicObjectHolder(null))
                    .getDynamicObject();
        }

        /**
         * 通过旧单据Id，获取动态对象
         *
         * @param oldId 旧单据Id
         * @return 动态对象
         */
        public DynamicObject getDynamicObjectByOldId(Long oldId) {
            // An unknown old id turns into new id 0, and the lookup then finds whatever is stored
            // under 0, usually nothing, giving null.
            return Optional.ofNullable(dynamicObjectPool.get(idPool.getOrDefault(oldId, 0L)))
                    .orElseGet(() -> new DynamicObjectHolder(null))
                    .getDynamicObject();
        }

        /**
         * 注册新Id(新旧保持一致)
         * 已存在的动态实体
         *
         * @param dynamicObject 动态实体
         * @return 单据Id
         */
        public Long registerExists(DynamicObject dynamicObject) {
            // Old and new id are both the object's current id. If that id is 0, it counts as
            // empty, so a new id is generated and written into the object.
            return register(dynamicObject.getLong("id"), dynamicObject, dynamicObject.getLong("id"));
        }

        /**
         * 注册新Id(新旧保持一致)
         * 已存在的动态实体
         *
         * @param dynamicObjectList 动态实体集合
         */
        public List<Long> batchRegisterExists(List<DynamicObject> dynamicObjectList) {
            if (EmptyUtil.isEmpty(dynamicObjectList)) {
                return Collections.emptyList();
            }
            return dynamicObjectList.stream().map(this::registerExists).collect(Collectors.toList());
        }

        /**
         * 获取所有新dynamicObject
         *
         * @return dynamicObject集合
         */
        public List<DynamicObject> getAllNewDynamicObjectList() {
            // Keeps only holders whose id was generated here (exists false), leaving out records
            // registered with their own id.
            return dynamicObjectPool.values().stream().filter(dynamicObjectHolder -> !dynamicObjectHolder.isExists())
                    .map(DynamicObjectHolder::getDynamicObject).collect(Collectors.toList());
        }

        /**
         * 获取所有dynamicObject
         *
         * @return dynamicObject集合
         */
        public List<DynamicObject> getAllDynamicObjectList() {
            return dynamicObjectPool.values().stream().map(DynamicObjectHolder::getDynamicObject).collect(Collectors.toList());
        }

        /**
         * 获取所有oldId
         *
         * @return oldId集合
         */
        public Set<Long> getOldIds() {
            // Returns the HashMap's key-set view, so later registrations or clear show through in
            // it.
            return idPool.keySet();
        }

        public void clear() {
            dynamicObjectPool.clear();
            idPool.clear();
        }
    }

    /**
     * Pairs a stored object with whether it kept its own id; the one-argument constructor sets
     * exists to true.
     */
    static class DynamicObjectHolder {
        // 是否已存在
        private boolean exists;
        private DynamicObject dynamicObject;

        public DynamicObjectHolder(DynamicObject dynamicObject) {
            this.dynamicObject = dynamicObject;
            this.exists = true;
        }

        public DynamicObjectHolder(boolean exists, DynamicObject dynamicObject) {
            this.exists = exists;
            this.dynamicObject = dynamicObject;
        }

        public boolean isExists() {
            return exists;
        }

        public void setExists(boolean exists) {
            this.exists = exists;
        }

        public DynamicObject getDynamicObject() {
            return dynamicObject;
        }

        public void setDynamicObject(DynamicObject dynamicObject) {
            this.dynamicObject = dynamicObject;
        }
    }
}
