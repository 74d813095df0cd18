/*
 * Template for exports: the subclass supplies the file bytes and file name, and export saves them
 * to the platform temp-file cache and records the download URL. A null byte array only logs a
 * message and leaves success false and url null. After a save, isSuccess and getUrl report the
 * result. A failure while saving is logged and rethrown as a KDBizException to the caller of
 * export.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.service.fundsys.exportandimport.IExportService;

public abstract class AbstractExportService implements IExportService {

    private boolean success;      // 是否成功
    private String url;           // 下载地址
    private static final Log logger = LogFactory.getLog(AbstractExportService.class);

    @Override
    public void export() {
        byte[] exportData = getExportData();
        if (exportData == null) {
            logger.info("没有可导出的数据.");
        } else {
            try (ByteArrayInputStream inStream = new ByteArrayInputStream(exportData)) {
                // KDBizException thrown here is not an IOException, so it passes through the catch
                // below to the caller; that catch only sees errors raised when the stream is
                // closed.
                createExportFile(inStream, getExportFileName());
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    private void createExportFile(ByteArrayInputStream inStream, String fileName) {
        try {
            final int timeout = 10000;
            // The URL is stored before success is set, so success true always comes with a URL.
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, timeout);
            success = true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDBizException(String.format(ResManager.loadKDString("生成导出临时文件失败：%1$s, %2$s", "AbstractExportService_0",
                    "tmc-fpm-business", new Object[0]), fileName, e.getMessage()));
        }
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * 获取导出数据, 返回 null 表示没有可导出的数据
     *
     * @return 导出文件内容
     */
    protected abstract byte[] getExportData();

    /**
     * 获取导出文件名称
     *
     * @return 导出文件名称
     */
    protected abstract String getExportFileName();

}
