/*
 * Loads in-out collect bills by a single id, by a list of ids or by a set of report ids, and saves
 * a list of bills.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;

/**
 * Loads and saves in-out collect bills.
 */
public interface IInoutCollectRepository {

    InoutCollect load(Long id);

    List<InoutCollect> load(List<Long> idList);

    void save(List<InoutCollect> inoutCollectList);

    List<InoutCollect> loadByReportId(Set<Long> reportIds);
}
