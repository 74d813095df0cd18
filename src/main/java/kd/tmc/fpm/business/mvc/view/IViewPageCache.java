package kd.tmc.fpm.business.mvc.view;

import kd.bos.form.IPageCache;

/**
 * @description: a view with a page cache
 */
public interface IViewPageCache {

    /**
     * @return the page cache
     */
    IPageCache getCache();
}
