/*
 * Provides shared controller plumbing. It runs form operations through a fixed outcome dispatch
 * and lazily builds one page cache service and one cell data source per controller instance. It
 * writes sheet cells into that cache and recolours data cells by whether they hold a value. The
 * cache service and the data source are created on first request with the given page id and reused
 * afterwards, even if a later call passes a different id. Each form operation run ends with a
 * batch commit of the cache, if it exists, whether the operation returned or threw.
 */
package kd.tmc.fpm.business.mvc.controller;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.impl.AbstractFpmFormOperate;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class BaseManageController {
    private static final Log logger = LogFactory.getLog(BaseManageController.class);
    /**
     * Stays null until a getter first asks for it; while null, the finally blocks skip the batch
     * commit.
     */
    private IFpmPageCacheService cacheService;
    private CellDataSource cellDs;

    public BaseManageController(){}

    /**
     * Success is checked before warning, a result that is neither goes to onOperateError, and
     * afterDoThings runs for every outcome. KDBizException is logged and rethrown unchanged; any
     * other exception is logged and rethrown as a KDBizException built by packageException.
     */
    protected <T> void doFormOperate(AbstractFpmFormOperate<T> formOperate){
        try {
           FpmOperateResult<T> result = formOperate.doOperate();
            if(result.isSuccess()){
                formOperate.onOperateSuccess(result);
            }else if(result.isWarning()){
                formOperate.onOperateWarn(result);
            }else if(!result.isSuccess()&&!result.isWarning()){
                formOperate.onOperateError(result);
            }
            formOperate.afterDoThings(result);
        } catch (KDBizException e) {
            logger.error("应用发生业务异常，请查看日志.", e);
            throw e;
        } catch (Exception e) {
            logger.error("应用发生系统中断异常，请查看日志.", e);
            packageException(e);
        } finally {
            // Runs in finally so that cached writes made before a failure are still committed.
            if (cacheService != null) {
                cacheService.batchCommit();
            }
        }
    }

    /**
     * Every exception path rethrows, so only a result returned by doOperate reaches the return;
     * the initial success value is always overwritten.
     */
    protected <T> FpmOperateResult<T> doFormOperateAndReturnResult(AbstractFpmFormOperate<T> formOperate){
        FpmOperateResult<T> result = FpmOperateResult.success();
        try {
            result = formOperate.doOperate();
            if(result.isSuccess()){
                formOperate.onOperateSuccess(result);
            }else if(result.isWarning()){
                formOperate.onOperateWarn(result);
            }else if(!result.isSuccess()&&!result.isWarning()){
                formOperate.onOperateError(result);
            }
            formOperate.afterDoThings(result);
        } catch (KDBizException e) {
            logger.error("应用发生业务异常，请查看日志.", e);
            throw e;
        } catch (Exception e) {
            logger.error("应用发生系统中断异常，请查看日志.", e);
            packageException(e);
        } finally {
            if (cacheService != null) {
                cacheService.batchCommit();
            }
        }
        return result;
    }

    /**
     * The first pageId wins: once the service exists, later ids are ignored.
     */
    protected IFpmPageCacheService getCacheService (String pageId) {
        if (cacheService == null) {
            cacheService = new FpmPageCacheService(pageId);
        }
        return cacheService;
    }

    /**
     * Wraps the same cache service that the form-operation methods batch-commit, so cells saved
     * through it share that commit.
     */
    protected CellDataSource getCellDataSource (String pageId) {
        if (cellDs == null) {
            cellDs = new CellDataSource(getCacheService(pageId));
        }
        return cellDs;
    }

    /**
     * Creates the cache service first if none exists yet, then empties it.
     */
    protected void release(String pageId) {
        getCacheService(pageId).removeAll();
    }

    protected void cacheBookCell (Book book, ReportCalcModel calcModel, TemplateType templateType, String pageId) {
        // Row and column dimension header cells are dropped, so only the remaining cells are
        // cached.
        List<Cell> needCacheCellList = book.getSheet().getCellList().stream().filter(item -> item.getCellDimType() != CellDimTypeEnum.ROWDIMS && item.getCellDimType() != CellDimTypeEnum.COLDIMS).collect(Collectors.toList());
        CellDataSource ds = getCellDataSource(pageId);
        // Only DETAIL uses the detail property list; every other template type, including null,
        // uses the fixed-report list.
        if (templateType == TemplateType.DETAIL){
            ds.saveAll(needCacheCellList, CacheCell.getDetailReportCachePropList(), calcModel);
        }else {
            ds.saveAll(needCacheCellList, CacheCell.getFixReportCachePropList(), calcModel);
        }
    }

    /**
     * Same filtering and list choice as the four-argument overload, with isFillDirtySet passed
     * through to saveAll.
     */
    protected void cacheBookCell (Book book, ReportCalcModel calcModel, TemplateType templateType, String pageId, boolean isFillDirtySet) {
        List<Cell> needCacheCellList = book.getSheet().getCellList().stream().filter(item -> item.getCellDimType() != CellDimTypeEnum.ROWDIMS && item.getCellDimType() != CellDimTypeEnum.COLDIMS).collect(Collectors.toList());
        CellDataSource ds = getCellDataSource(pageId);
        if (templateType == TemplateType.DETAIL){
            ds.saveAll(needCacheCellList, CacheCell.getDetailReportCachePropList(), calcModel, isFillDirtySet);
        }else {
            ds.saveAll(needCacheCellList, CacheCell.getFixReportCachePropList(), calcModel, isFillDirtySet);
        }
    }

    protected void renderCellStyle(List<Cell> cells){

        // The parameter is reassigned, so the caller's list is left untouched; null cells and
        // non-DATADIMS cells are dropped, then only CacheCell instances are kept.
        cells = cells.stream().filter(Objects::nonNull).filter(cell -> cell.getCellDimType() == CellDimTypeEnum.DATADIMS).collect(Collectors.toList());
        cells = cells.stream().filter(o -> o instanceof CacheCell).collect(Collectors.toList());
        for (Cell cell : cells) {
            CellStyleInfo styleInfo = cell.getStyleInfo();
            Object value = cell.getValue();
            // A non-empty value gets a black font colour and an empty one grey.
            if (EmptyUtil.isNoEmpty(value)) {
                styleInfo.setFrc("#000000");
            } else {
                styleInfo.setFrc("#999999");
            }
        }
    }

    private static void packageException(Exception e) {
        // Fills the localized pattern with the current request's trace id and the exception
        // message, then throws, so this method never returns normally.
        String errorMsg = String.format(ResManager.loadKDString("应用程序发生系统中断异常，请查看日志，TraceID：%1$s，错误：%2$s。", "BaseManageController_0", "tmc-fpm-business"), RequestContext.get().getTraceId(), ExceptionUtils.getMessage(e));
        throw new KDBizException(errorMsg);
    }
}
