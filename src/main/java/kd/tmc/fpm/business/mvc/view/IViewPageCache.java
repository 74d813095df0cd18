package kd.tmc.fpm.business.mvc.view;

import kd.bos.form.IPageCache;

/**
 * @description: 可访问页面缓存的视图
 */
public interface IViewPageCache {

    /**
     * 获取数据缓存
     * @return 页面缓存
     */
    IPageCache getCache();
}
