/*
 * Registers extra permission items for several fund plan forms when a platform upgrade runs. The
 * static param table holds rows of five values each: a form key, an identifier string, a second
 * form key, a second identifier string and an empty Long array. afterExecuteSqlWithResult hands
 * the whole table to PermissionServiceHelper.appendPermItemAuthUpgrade. It reports success from
 * the returned PermResult, and on an exception it logs the error and rethrows it as a
 * KDBizException.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Arrays;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Extending PermUpgradeService supplies printMyStatckTrace, which is used when building the
 * rethrown exception's message.
 */
public class FpmReportAppendPermUpgradeService extends PermUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(FpmReportAppendPermUpgradeService.class);

    /**
     * The table is built once per class load, and Arrays.asList gives it a fixed size. The same
     * first form key can pair with several second form keys; for example, fpm_inoutcollect rows
     * target fpm_smartcollect, fpm_cronplanmaintain and fpm_inoutcollect.
     */
    private static List<Object[]> param = Arrays.asList(
            new Object[]{"fpm_planexecanalys", "47150e89000000ac", "fpm_planexecanalys", "4730fc9e000000ac", new Long[]{}},
            new Object[]{"fpm_planexecanalys", "47150e89000000ac", "fpm_planexecanalys", "4730fc9f000004ae", new Long[]{}},
            new Object[]{"fpm_planexecanalys", "47150e89000000ac", "fpm_planexecanalys", "4=DGZCI/2/16", new Long[]{}},
            new Object[]{"fpm_planexecanalys", "47150e89000000ac", "fpm_planexecanalys", "4=DH/V9S2F2K", new Long[]{}},

            new Object[]{"fpm_synthesisquery", "47150e89000000ac", "fpm_synthesisquery", "4730fc9f000004ae", new Long[]{}},
            new Object[]{"fpm_synthesisquery", "47150e89000000ac", "fpm_synthesisquery", "4=DGZCI/2/16", new Long[]{}},
            new Object[]{"fpm_synthesisquery", "47150e89000000ac", "fpm_synthesisquery", "4=DH/V9S2F2K", new Long[]{}},

            new Object[]{"fpm_collectlog", "47150e89000000ac", "fpm_smartcollect", "4=MPF6X7P/65", new Long[]{}},

            new Object[]{"fpm_inoutcollect", "47156aff000000ac", "fpm_smartcollect", "4=MPCS2W9U4T", new Long[]{}},

            new Object[]{"fpm_inoutcollect", "47156aff000000ac", "fpm_cronplanmaintain", "4=XF1OPFRBAO", new Long[]{}},
            new Object[]{"fpm_inoutcollect", "47150e89000000ac", "fpm_cronplanmaintain", "4=XF6O3O6+/P", new Long[]{}},

            new Object[]{"fpm_inoutcollect", "47156aff000000ac", "fpm_inoutcollect", "49DY=YXJL+X5", new Long[]{}},
            new Object[]{"fpm_inoutcollect", "47156aff000000ac", "fpm_inoutcollect", "49DYE2V+FRV1", new Long[]{}},
            new Object[]{"fpm_inoutcollect", "47156aff000000ac", "fpm_inoutcollect", "49DPTRN8FWZJ", new Long[]{}},
            new Object[]{"fpm_inoutcollect", "47156aff000000ac", "fpm_inoutcollect", "49DA3JG4Y37W", new Long[]{}},

            new Object[]{"fpm_collectlog", "47150e89000000ac", "fpm_inoutcollect", "49DYHSDYXOH1", new Long[]{}},

            new Object[]{"fpm_reportpreparation", "47150e89000000ac", "fpm_reportpreparation", "1MA5KNE0EUUA", new Long[]{}},
            new Object[]{"fpm_reportpreparation", "47150e89000000ac", "fpm_reportpreparation", "0=KX5+QVF5+R", new Long[]{}},
            new Object[]{"fpm_reportpreparation", "47150e89000000ac", "fpm_reportpreparation", "4=XR+GB/NSLQ", new Long[]{}},

            new Object[]{"fpm_bodysysmanage", "47150e89000000ac", "fpm_bodysysmanage", "4BX2ELAPKZS0", new Long[]{}},

            new Object[]{"fpm_report_process", "47150e89000000ac", "fpm_report_process", "429ZPTUF/O8N", new Long[]{}},

            new Object[]{"fpm_detailplanfields_db", "47150e89000000ac", "fpm_detailplanfields_db", "4715a0df000000ac", new Long[]{}}

    );

    /**
     * None of the four upgrade arguments are read; every run applies the same table.
     */
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is set to "warning" before any outcome is known, so it stays on both success
        // and failure results.
        result.setEl("warning");
        try {
            result.setLog("process fpm report append perm start");
            // The helper writes its processing details into this builder, which this method reads
            // only as the error info when the result is not ok.
            StringBuilder pProcessInfo = new StringBuilder();
            PermResult upgradeResult1 = PermissionServiceHelper.appendPermItemAuthUpgrade(param, pProcessInfo);
            if (upgradeResult1.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog("process fpm report append perm end");
            return result;
        } catch (Exception e) {
            // The result is filled in, but the exception below means the caller receives the
            // KDBizException rather than this result.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = "process fpm report append perm Exception";
            logger.warn(errorInfo, e);
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }
}
