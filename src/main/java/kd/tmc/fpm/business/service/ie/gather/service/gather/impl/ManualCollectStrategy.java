/*
 * Collect strategy for manual runs. The org ids given at construction are narrowed to the orgs a
 * scheme applies to, and the user is the one making the current request.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather.impl;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.model.ApplyOrg;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;

public class ManualCollectStrategy implements ICollectStrategy {
	private Set<Long> orgs;

	public ManualCollectStrategy(Set<Long> orgs) {
		this.orgs = orgs;
	}

	@Override
	public Set<Long> getMainOrgSet(IntelligentGatherScheme schema) {
		// If the scheme lists no applicable orgs, the constructor's set is used unchanged.
		Set<Long> mainOrgIdSet = orgs;
		List<ApplyOrg> applyOrgs = schema.getApplyOrgs();
		if (EmptyUtil.isNoEmpty(applyOrgs)) {
			Set<Long> schemeApplyOrgIds = applyOrgs.stream().filter(Objects::nonNull).map(o -> o.getOrgId())
					.collect(Collectors.toSet());
			// Intersection; e.g. orgs {1, 2, 3} with scheme orgs {2, 4} gives {2}.
			mainOrgIdSet = orgs.stream().filter(Objects::nonNull).filter(o -> schemeApplyOrgIds.contains(o))
					.collect(Collectors.toSet());
		}
		// An empty result throws, so callers never receive an empty org set.
		if (EmptyUtil.isEmpty(mainOrgIdSet)) {
			throw new KDBizException(ResManager.loadKDString("异常：符合要求的使用组织为空，请检查采集方案配置的适用组织",
					"ManualCollectStrategy_0", "tmc-fpm-business"));
		}
		return mainOrgIdSet;
	}

	@Override
	public DynamicObject getUser() {
		// The request's user id is parsed to Long and the bos_user record is loaded through the
		// cache.
		Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
		DynamicObject currUser = BusinessDataServiceHelper.loadSingleFromCache(currentUserId, "bos_user");
		return currUser;
	}
}
