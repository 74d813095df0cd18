/*
 * Runs inspection and repair actions from a form view. execute passes the inspect header to a
 * business service obtained from FpmServiceFactory. repair builds a repair context from its
 * header, asks a factory for the repair service matching that context and runs it with the same
 * context. Both actions run as form operations labelled with a localized name, and both show the
 * result's message list on the form view when they fail.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.domain.model.inspection.header.InspectHeader;
import kd.tmc.fpm.business.domain.model.inspection.header.RepairHeader;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.BaseManageController;
import kd.tmc.fpm.business.mvc.controller.IInspectionController;
import kd.tmc.fpm.business.mvc.service.inspection.IInspectionExecuteBizService;
import kd.tmc.fpm.business.mvc.service.inspection.context.RepairContext;
import kd.tmc.fpm.business.mvc.service.inspection.factory.DataRepairServiceFactory;
import kd.tmc.fpm.business.mvc.service.inspection.factory.InspectContextFactory;
import kd.tmc.fpm.business.mvc.service.inspection.repair.IInspectDataRepair;
import kd.tmc.fpm.business.mvc.view.IFpmFormView;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class InspectionController extends BaseManageController implements IInspectionController {

    /**
     * The business service is resolved once, when the controller is constructed, and reused by
     * every execute call.
     */
    private final IInspectionExecuteBizService inspectionExecuteBizService = FpmServiceFactory.getBizService(IInspectionExecuteBizService.class);

    private IFpmFormView formView;

    public InspectionController(IFpmFormView formView) {
        this.formView = formView;
    }

    @Override
    public void execute(InspectHeader header) {

        String option = ResManager.loadKDString("执行巡检", "InspectionController_0", "tmc-fpm-business", new Object[0]);
        doFormOperate(new AbstractFpmFormOperate<Void>(formView, option) {
            @Override
            public FpmOperateResult<Void> doOperate() {
                return inspectionExecuteBizService.execute(header);
            }

            // This override does not call super, so only the message list display happens for a
            // failed inspection.
            @Override
            public void onOperateError(FpmOperateResult<Void> result) {
                formView.showErrMessage(result.getMessageList());
            }
        });
    }

    @Override
    public void repair(RepairHeader header) {

        String option = ResManager.loadKDString("执行修复", "InspectionController_1", "tmc-fpm-business", new Object[0]);
        // Unlike execute, this operation is constructed with an extra Boolean.FALSE argument.
        doFormOperate(new AbstractFpmFormOperate<Object>(formView, option, Boolean.FALSE) {
            @Override
            public FpmOperateResult<Object> doOperate() {
                // The context must exist first because the factory picks the repair implementation
                // from it.
                RepairContext repairContext = InspectContextFactory.getRepairContext(header);
                IInspectDataRepair inspectDataRepairService = DataRepairServiceFactory.getInspectDataRepairService(repairContext);
                return inspectDataRepairService.inspectDataRepair(repairContext);
            }

            @Override
            public void onOperateError(FpmOperateResult<Object> result) {
                // As in execute, failures only show the message list, with no call to super.
                formView.showErrMessage(result.getMessageList());
            }
        });
    }
}
