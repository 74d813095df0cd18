package kd.tmc.fpm.business.validate.basesetting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Checks of the subjects configured for internal offsets.
 */
public class SubjectCancelConfigConfirmValidator {

    private SubjectCancelConfigConfirmValidator() {
    }

    /**
     * A plan subject member with its place in the subject tree.
     */
    public static class SubjectInfo {

        private final Long id;

        private final String name;

        private final int level;

        private final Long parentId;

        /** all subjects of the system by id, to walk up the tree */
        private Map<Long, SubjectInfo> subjectInfoMap;

        public SubjectInfo(Long id, String name, int level, Long parentId) {
            this.id = id;
            this.name = name;
            this.level = level;
            this.parentId = parentId;
        }

        /**
         * The subjects of the members (fields id, name, level, parent.id), by id.
         */
        public static Map<Long, SubjectInfo> getSubjectInfoToMap(DynamicObject[] subjectMembers) {
            Map<Long, SubjectInfo> subjectInfoMap = new HashMap<>(subjectMembers.length);
            for (DynamicObject member : subjectMembers) {
                SubjectInfo info = new SubjectInfo(member.getLong("id"), member.getString("name"),
                        member.getInt("level"), member.getLong("parent.id"));
                // All subjects share the one map, which is still being filled here, so ancestors
                // are found whatever the order of the members.
                info.subjectInfoMap = subjectInfoMap;
                subjectInfoMap.put(info.id, info);
            }
            return subjectInfoMap;
        }

        /**
         * The first of the other subjects that lies above or below this one in the subject tree
         * (a parent or child at another level); null when there is none.
         */
        public SubjectInfo hasSameParentNotSameLevel(List<SubjectInfo> others) {
            // Computed once for this subject; the other side's ancestors are computed for each
            // other subject.
            Set<Long> ancestorIds = getAncestorIds();
            for (SubjectInfo other : others) {
                // Skips nulls, the subject itself and subjects at the same level, so siblings
                // never match.
                if (other == null || Objects.equals(other.id, id) || other.level == level) {
                    continue;
                }
                // Both directions: the other is an ancestor of this one, or this one is an
                // ancestor of the other.
                if (ancestorIds.contains(other.id) || other.getAncestorIds().contains(id)) {
                    return other;
                }
            }
            return null;
        }

        private Set<Long> getAncestorIds() {
            Set<Long> ancestorIds = new HashSet<>(8);
            // A subject built by the constructor alone has no map, and so no ancestors.
            SubjectInfo current = subjectInfoMap == null ? null : subjectInfoMap.get(parentId);
            // Stops at a parent missing from the map, or when an id repeats, so a cycle in the
            // parent links cannot loop forever.
            while (current != null && ancestorIds.add(current.id)) {
                current = current.subjectInfoMap.get(current.parentId);
            }
            return ancestorIds;
        }

        public String getName() {
            return name;
        }
    }
}
