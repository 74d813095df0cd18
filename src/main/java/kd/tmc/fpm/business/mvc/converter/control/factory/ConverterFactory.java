/*
 * Keeps one shared converter instance for each pair of target class and source class, and hands
 * these out by class pair. A static block fills a HashMap keyed by ClassCombination and then
 * freezes it. getConverter, getIConverter and getIConverterWithArgs all resolve through the
 * four-argument getIConverter. That method tries the exact pair first, then walks the source's
 * directly declared interfaces and its superclasses. Lookups return the registered instance
 * itself, so all callers share it, while getIConverterWithArgs builds a new instance of that
 * instance's class. Unregistered pairs end in KDBizException with a localized message.
 */
package kd.tmc.fpm.business.mvc.converter.control.factory;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.dataproc.save.domain.ReportDataBatchSaveParam;
import kd.tmc.fpm.business.domain.model.control.ApplyReportOrg;
import kd.tmc.fpm.business.domain.model.control.BillControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;
import kd.tmc.fpm.business.domain.model.control.ControlPreTime;
import kd.tmc.fpm.business.domain.model.control.ControlRequestUpdateInfo;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.ReportType;
import kd.tmc.fpm.business.domain.model.execbiasanalys.ExecBiasAnalys;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.domain.model.inspection.AmtConsistencyExecRecord;
import kd.tmc.fpm.business.domain.model.inspection.BillNotExistExecRecord;
import kd.tmc.fpm.business.domain.model.inspection.InspectionConfig;
import kd.tmc.fpm.business.domain.model.inspection.SimpleReportData;
import kd.tmc.fpm.business.domain.model.inspection.log.BaseLog;
import kd.tmc.fpm.business.domain.model.inspection.log.BillInspectionLog;
import kd.tmc.fpm.business.domain.model.inspection.log.RepairRecord;
import kd.tmc.fpm.business.domain.model.inspection.log.RepairRecordDetail;
import kd.tmc.fpm.business.domain.model.report.AdjustAmtInfo;
import kd.tmc.fpm.business.domain.model.report.DynamicObjectData;
import kd.tmc.fpm.business.domain.model.report.EntryReportData;
import kd.tmc.fpm.business.domain.model.report.ListPlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportRowData;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRule;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountDynamic;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.AuxiliaryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.DetailEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRule;
import kd.tmc.fpm.business.domain.model.sumplan.InnerRuleSubjectConfig;
import kd.tmc.fpm.business.domain.model.sumplan.MainEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.SourceIdEntryData;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.mvc.converter.AdjustAmtInfoConverter;
import kd.tmc.fpm.business.mvc.converter.ApprovedAmountRecordConverter;
import kd.tmc.fpm.business.mvc.converter.ApprovedAmountRecordDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.ApprovedAmountRecordList;
import kd.tmc.fpm.business.mvc.converter.AuxiliaryFieldConverter;
import kd.tmc.fpm.business.mvc.converter.AuxiliaryReportDataDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.BatchSaveParamReportConverter;
import kd.tmc.fpm.business.mvc.converter.BillControlTraceIdInfoConverter;
import kd.tmc.fpm.business.mvc.converter.BillControlTraceIdInfoDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.ControlExecuteParamConverter;
import kd.tmc.fpm.business.mvc.converter.ControlRequestUpdateInfoConverter;
import kd.tmc.fpm.business.mvc.converter.ControlRequestUpdateInfoDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.DetailEntryReportDataDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.ExecBiasAnalysConverter;
import kd.tmc.fpm.business.mvc.converter.ExecBiasAnalysDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.InnerCancelRecordConverter;
import kd.tmc.fpm.business.mvc.converter.InnerCancelRuleConverter;
import kd.tmc.fpm.business.mvc.converter.InnerRuleSubjectConfigConverter;
import kd.tmc.fpm.business.mvc.converter.InoutCollectConverter;
import kd.tmc.fpm.business.mvc.converter.InoutCollectDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.MainEntryReportDataDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.PlanChangeRecordConverter;
import kd.tmc.fpm.business.mvc.converter.PlanChangeRecordDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.PlanChangeReportDynamicCollectionConverter;
import kd.tmc.fpm.business.mvc.converter.ReportDataDynamicEntryConverter;
import kd.tmc.fpm.business.mvc.converter.ReportVerifyRuleConverter;
import kd.tmc.fpm.business.mvc.converter.SourceIdEntryDataDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.SumPlanParamConfigConverter;
import kd.tmc.fpm.business.mvc.converter.SumPlanParamConfigDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.SumPlanParamConfigInfoConverter;
import kd.tmc.fpm.business.mvc.converter.SumPlanParamConfigInfoDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.SumPlanRecordConverter;
import kd.tmc.fpm.business.mvc.converter.SumPlanRecordDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.SunReportSumRecordDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.VerifyReportConverter;
import kd.tmc.fpm.business.mvc.converter.control.ApplyReportOrgConverter;
import kd.tmc.fpm.business.mvc.converter.control.ControlActTimeConverter;
import kd.tmc.fpm.business.mvc.converter.control.ControlPreTimeConverter;
import kd.tmc.fpm.business.mvc.converter.control.ControlStrategyConverter;
import kd.tmc.fpm.business.mvc.converter.control.ControlStrategyDetailConverter;
import kd.tmc.fpm.business.mvc.converter.control.ControlTimeConverter;
import kd.tmc.fpm.business.mvc.converter.control.Converter;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.mvc.converter.control.ReportChangeDataConverter;
import kd.tmc.fpm.business.mvc.converter.control.ReportTypeConverter;
import kd.tmc.fpm.business.mvc.converter.inspection.AmtConsistencyExecRecordConverter;
import kd.tmc.fpm.business.mvc.converter.inspection.BillInspectionLogPOConverter;
import kd.tmc.fpm.business.mvc.converter.inspection.BillNotExistExecRecordConverter;
import kd.tmc.fpm.business.mvc.converter.inspection.InspectionConfigConverter;
import kd.tmc.fpm.business.mvc.converter.inspection.InspectionLogDynamicObjectConverter;
import kd.tmc.fpm.business.mvc.converter.inspection.InspectionLogPOConverter;
import kd.tmc.fpm.business.mvc.converter.inspection.RepairRecordDetailDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.inspection.RepairRecordDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.inspection.Row2LongConverter;
import kd.tmc.fpm.business.mvc.converter.inspection.SimpleReportDataConverter;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.mvc.service.report.generate.convert.ReportPrepareRecordDynamicConverter;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportPrepareRecord;

/**
 * 转换器工厂类
 *
 */
public class ConverterFactory {

    /**
     * Used only by getIConverterWithArgs, to log reflection failures before they are rethrown.
     */
    private static final Log logger = LogFactory.getLog(ConverterFactory.class);

    /**
     * 转换服务实现配置项。
     */
    private static Map<ClassCombination, ?super IConverter> CONVERTER_MAP;
    static {
        // The map's value type is bounded below by IConverter, so values come back as Object and
        // every lookup below has to cast them; capacity 128 at the default load factor holds 96
        // entries before resizing.
        Map<ClassCombination, ?super IConverter> map = new HashMap<>(128);
        // Keys are (target, source): this entry turns a DynamicObject into a ControlStrategy. A
        // key put twice would silently replace the earlier converter, and nothing here checks for
        // that.
        map.put(new ClassCombination<>(ControlStrategy.class, DynamicObject.class), new ControlStrategyConverter());
        map.put(new ClassCombination<>(ReportType.class, DynamicObject.class), new ReportTypeConverter());
        map.put(new ClassCombination<>(ControlStrategyDetail.class, DynamicObject.class), new ControlStrategyDetailConverter());
        map.put(new ClassCombination<>(ControlPreTime.class, DynamicObject.class), new ControlPreTimeConverter());
        map.put(new ClassCombination<>(ControlActTime.class, DynamicObject.class), new ControlActTimeConverter());
        map.put(new ClassCombination<>(ApplyReportOrg.class, DynamicObject.class), new ApplyReportOrgConverter());
        map.put(new ClassCombination<>(ControlTime.class, DynamicObject.class), new ControlTimeConverter());

        // Sources are not limited to DynamicObject; this entry turns a ReportRowData into a
        // ReportChangeData, so only getIConverter with a matching source reaches it, never
        // getConverter.
        map.put(new ClassCombination<>(ReportChangeData.class, ReportRowData.class), new ReportChangeDataConverter());
        map.put(new ClassCombination<>(PlanChangeRecord.class, DynamicObjectData.class), new PlanChangeRecordConverter());
        // With DynamicObject as the target the direction reverses: a PlanChangeRecord is written
        // into a DynamicObject, whereas the entry above reads a PlanChangeRecord from
        // DynamicObjectData.
        map.put(new ClassCombination<>(DynamicObject.class, PlanChangeRecord.class), new PlanChangeRecordDynamicConverter());
        map.put(new ClassCombination<>(DynamicObject.class, ListPlanChangeReport.class),
                new PlanChangeReportDynamicCollectionConverter());

        // Row-sourced entries like this one are found by passing Row.class as the source, or a
        // source class from which the lookup walk reaches Row.
        map.put(new ClassCombination<>(AdjustAmtInfo.class, Row.class), new AdjustAmtInfoConverter());

        // 收支池
        map.put(new ClassCombination<>(InoutCollect.class, DynamicObject.class), new InoutCollectConverter());
        map.put(new ClassCombination<>(DynamicObject.class, InoutCollect.class) , new InoutCollectDynamicConverter());

        map.put(new ClassCombination<>(SumPlanParamConfig.class, DynamicObject.class), new SumPlanParamConfigConverter());
        map.put(new ClassCombination<>(SumPlanParamConfigInfo.class, DynamicObject.class), new SumPlanParamConfigInfoConverter());
        map.put(new ClassCombination<>(DynamicObject.class, SumPlanParamConfig.class), new SumPlanParamConfigDynamicConverter());
        map.put(new ClassCombination<>(DynamicObject.class, SumPlanParamConfigInfo.class), new SumPlanParamConfigInfoDynamicConverter());

        //抵消相关转换服务
        map.put(new ClassCombination<>(InnerCancelRule.class,DynamicObject.class), new InnerCancelRuleConverter());
        map.put(new ClassCombination<>(InnerCancelRecord.class,DynamicObject.class), new InnerCancelRecordConverter());
        map.put(new ClassCombination<>(InnerRuleSubjectConfig.class, DynamicObject.class), new InnerRuleSubjectConfigConverter());

        //审批表相关转换服务
        map.put(new ClassCombination<>(ApprovedAmountRecord.class, ApprovedAmountDynamic.class), new ApprovedAmountRecordConverter());
        map.put(new ClassCombination<>(DynamicObject.class, ApprovedAmountRecord.class), new ApprovedAmountRecordDynamicConverter());

        //汇总表
        map.put(new ClassCombination<>(SumPlanRecord.class, DynamicObject.class), new SumPlanRecordConverter());
        map.put(new ClassCombination<>(DynamicObject.class, SumPlanRecord.class), new SumPlanRecordDynamicConverter());

        // This key yields ApprovedAmountAmtDetailInfo from a DynamicObject; lookups go by the key
        // alone, so the converter's class name has no bearing on which request reaches it.
        map.put(new ClassCombination<>(ApprovedAmountAmtDetailInfo.class, DynamicObject.class), new ApprovedAmountRecordList());
        map.put(new ClassCombination<>(AuxiliaryField.class, DynamicObject.class), new AuxiliaryFieldConverter());
        map.put(new ClassCombination<>(ExecBiasAnalys.class, DynamicObject.class), new ExecBiasAnalysConverter());
        map.put(new ClassCombination<>(DynamicObject.class, ExecBiasAnalys.class), new ExecBiasAnalysDynamicConverter());

        // 各种数据实体转换
        map.put(new ClassCombination<>(DynamicObject.class, MainEntryReportData.class), new MainEntryReportDataDynamicConverter());
        map.put(new ClassCombination<>(DynamicObject.class, DetailEntryReportData.class), new DetailEntryReportDataDynamicConverter());
        map.put(new ClassCombination<>(DynamicObject.class, SourceIdEntryData.class), new SourceIdEntryDataDynamicConverter());
        map.put(new ClassCombination<>(DynamicObject.class, SumPlanReport.SunReportSumRecord.class), new SunReportSumRecordDynamicConverter());

        // Neither side is a DynamicObject here: a ControlExcuteServiceLogParamDTO is converted
        // into a ControlExecuteParam.
        map.put(new ClassCombination<>(ControlExecuteParam.class, ControlExcuteServiceLogParamDTO.class), new ControlExecuteParamConverter());

        map.put(new ClassCombination<>(DynamicObject.class, EntryReportData.class), new ReportDataDynamicEntryConverter());

        // 控制请求更新信息转换服务
        map.put(new ClassCombination<>(DynamicObject.class, ControlRequestUpdateInfo.class), new ControlRequestUpdateInfoDynamicConverter());
        map.put(new ClassCombination<>(ControlRequestUpdateInfo.class, DynamicObject.class), new ControlRequestUpdateInfoConverter());

        map.put(new ClassCombination<>(BillControlTraceIdInfo.class, DynamicObject.class), new BillControlTraceIdInfoConverter());
        map.put(new ClassCombination<>(DynamicObject.class, BillControlTraceIdInfo.class), new BillControlTraceIdInfoDynamicConverter());

        // 批量保存方案单据转换服务
        map.put(new ClassCombination<>(Report.class, ReportDataBatchSaveParam.class), new BatchSaveParamReportConverter());

        // 校验功能相关
        map.put(new ClassCombination<>(InspectionConfig.class, DynamicObject.class), new InspectionConfigConverter());
        map.put(new ClassCombination<>(BillNotExistExecRecord.class, Row.class), new BillNotExistExecRecordConverter());
        map.put(new ClassCombination<>(AmtConsistencyExecRecord.class, Row.class), new AmtConsistencyExecRecordConverter());
        map.put(new ClassCombination<>(SimpleReportData.class, Row.class), new SimpleReportDataConverter());
        map.put(new ClassCombination<>(DynamicObject.class, BaseLog.class), new InspectionLogDynamicObjectConverter());
        map.put(new ClassCombination<>(BaseLog.class, DynamicObject.class), new InspectionLogPOConverter());
        map.put(new ClassCombination<>(BillInspectionLog.class, DynamicObject.class), new BillInspectionLogPOConverter());
        // The target is the boxed Long class, so a lookup with long.class as the target does not
        // match this key.
        map.put(new ClassCombination<>(Long.class, Row.class), new Row2LongConverter());
        map.put(new ClassCombination<>(DynamicObject.class, RepairRecordDetail.class), new RepairRecordDetailDynamicConverter());
        map.put(new ClassCombination<>(DynamicObject.class, RepairRecord.class), new RepairRecordDynamicConverter());

        // 辅助维度相关
        map.put(new ClassCombination<>(DynamicObject.class, AuxiliaryReportData.class), new AuxiliaryReportDataDynamicConverter());

        // 编制过程日志相关
        map.put(new ClassCombination<>(DynamicObject.class, ReportPrepareRecord.class), new ReportPrepareRecordDynamicConverter());
        // 方案校验规则
        map.put(new ClassCombination<>(ReportVerifyRule.class, DynamicObject.class), new ReportVerifyRuleConverter());
        map.put(new ClassCombination<>(VerifyReport.class,  DynamicObject.class), new VerifyReportConverter());

        // Once frozen, the map can only gain entries in this static block; a put through
        // CONVERTER_MAP throws UnsupportedOperationException, and the unsynchronized HashMap is
        // only read after class initialization.
        CONVERTER_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Shortcut for reading a T from a DynamicObject: it resolves with DynamicObject as the source
     * and narrows the result to Converter, so getConverter(ReportType.class) returns the
     * ReportTypeConverter registered above. An unregistered class already fails inside
     * getIConverter with that method's message; the exception here covers a found converter that
     * is not a Converter.
     */
    public static <T> Converter<T> getConverter(Class<T> clazz) {
        IConverter<T, DynamicObject> iConverter = getIConverter(clazz, DynamicObject.class);
        if(!Objects.isNull(iConverter) && Converter.class.isInstance(iConverter)){
            return (Converter<T>) iConverter;
        }else{
            // The message fills its placeholder with the requested target class name.
            throw new KDBizException(String
                    .format(ResManager.loadKDString("请检查注册项，Converter服务实现“%s”未注册。","ConverterFactory_0","tmc-fpm-business",new Object[0]), clazz.getName()));
        }
    }

    /**
     * Passes null for both raw classes, which is how every registered key is built, so this is the
     * form that can hit the entries above; it returns the shared instance.
     */
    public static <T,S> IConverter<T,S> getIConverter(Class<T> clazz, Class<S> sourceClass) {
        return getIConverter(clazz, sourceClass, null, null);
    }

    /**
     * With constructor arguments, returns a new converter instead of the shared one; only the
     * class comes from the normal lookup, so a registration must still exist. With null or empty
     * args, the shared instance is returned unchanged.
     */
    public static <T,S> IConverter<T,S> getIConverterWithArgs(Class<T> clazz, Class<S> sourceClass,Object... args) {
        IConverter<T, S> iConverter = getIConverter(clazz, sourceClass, null, null);
        if(Objects.isNull(args) || args.length == 0) {
            return iConverter;
        }
        Class<? extends IConverter> aClass = iConverter.getClass();

        // The constructor is chosen by the exact runtime class of each argument. A String argument
        // finds a constructor taking String but not one taking Object, and an Integer argument
        // does not find one taking int. A null element throws NullPointerException here, outside
        // the try block.
        Class<?>[] parameterTypes = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            parameterTypes[i] = args[i].getClass();
        }
        try {
            // getDeclaredConstructor also finds non-public constructors, but newInstance rejects
            // one this class cannot access; that case, a missing constructor, and a constructor
            // that throws all land in the catch.
            Constructor<? extends IConverter> declaredConstructor = aClass.getDeclaredConstructor(parameterTypes);
            return declaredConstructor.newInstance(args);
        } catch (Exception e) {
            // Logs only the message, then rethrows it as a KDBizException that does not carry the
            // original exception as its cause.
            logger.error(e.getMessage());
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Resolves a converter for the target clazz and sourceClass, falling back to the source's type
     * hierarchy when there is no exact key. The raw classes are part of the key, and every entry
     * above leaves them null, so a non-null raw class matches nothing and ends in the exception.
     * The final cast is unchecked, so a mismatch between a key and its converter is not detected
     * here.
     */
    public static <T,S> IConverter<T,S> getIConverter(Class<T> clazz, Class<? super S> sourceClass, Class<?> targetRawClazz, Class<?> sourceRawClazz) {
        ClassCombination classCombination = new ClassCombination<>(clazz, sourceClass, targetRawClazz, sourceRawClazz);
        // The exact pair is tried first; the walk below runs only when it misses.
        Object o = CONVERTER_MAP.get(classCombination);
        if(Objects.isNull(o)){
            // At each level, every interface the class itself declares is tried, then the walk
            // steps to the superclass and tries that. The walk stops once sourceClass is null or
            // Object, though Object is still tried once by the superclass step. Example: B extends
            // A, A implements I, and (T, I) is registered. B declares no interfaces, and the
            // lookup for A misses. On the next pass, A's interfaces include I, so that converter
            // is returned.
            while(Objects.nonNull(sourceClass) && sourceClass!=Object.class) {
                // getInterfaces lists only the interfaces named directly on this class, so a key
                // registered under an interface that these interfaces extend is never reached by
                // this walk.
                Class<?>[] interfaces = sourceClass.getInterfaces();
                for (Class iClass : interfaces) {
                    classCombination = new ClassCombination<>(clazz, iClass, targetRawClazz, sourceRawClazz);
                    o = CONVERTER_MAP.get(classCombination);
                    if (Objects.nonNull(o)) {
                        return (IConverter) o;
                    }
                }
                // For an interface source, getSuperclass returns null; the lookup with a null
                // source then misses and the loop ends.
                sourceClass = sourceClass.getSuperclass();
                classCombination = new ClassCombination<>(clazz, sourceClass, targetRawClazz, sourceRawClazz);
                o = CONVERTER_MAP.get(classCombination);
                if (Objects.nonNull(o)) {
                    return (IConverter) o;
                }
            }
            // By this point the walk has moved sourceClass, so the message names the class where
            // the walk stopped, java.lang.Object or an empty string after null, not the class
            // passed in.
            throw new KDBizException(String
                    .format(ResManager.loadKDString("IConverter服务未注册。请检查注册项。转换目标类：%1$s，转换源类：%2$s。","ConverterFactory_1","tmc-fpm-business",new Object[0]),
                            clazz.getName(),
                            sourceClass == null ? "" : sourceClass.getName()));
        }
        // On an exact hit, the shared registered instance itself is returned.
        return (IConverter<T, S>)o;
    }

    /**
     * Map key pairing a target class with a source class, plus two optional raw classes that also
     * take part in equality; the two-argument constructor leaves them null.
     */
    static class ClassCombination<T,S> {
        private Class<T> targetClass;
        private Class<?> targetRawClass;
        private Class<S> sourceClass;
        private Class<?> sourceRawClass;

        public ClassCombination(Class<T> targetClass, Class<S> sourceClass) {
          this.targetClass = targetClass;
          this.sourceClass = sourceClass;
        }

        /**
         * Used by lookups; with both raw classes null, the key equals one made by the two-argument
         * constructor, because equals and hashCode treat two nulls as equal.
         */
        public ClassCombination(Class<T> targetClass, Class<S> sourceClass, Class<?> targetRawClass, Class<?> sourceRawClass) {
          this.targetClass = targetClass;
          this.sourceClass = sourceClass;
          this.targetRawClass = targetRawClass;
          this.sourceRawClass = sourceRawClass;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Compares exact runtime classes, so a subclass of ClassCombination never equals a
            // plain instance, even with the same fields.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ClassCombination<?, ?> that = (ClassCombination<?, ?>) o;
            // All four fields must match. Class objects compare by identity, so the same class
            // loaded by two class loaders gives two different keys.
            return Objects.equals(targetClass, that.targetClass)
                    && Objects.equals(targetRawClass, that.targetRawClass)
                    && Objects.equals(sourceClass, that.sourceClass)
                    && Objects.equals(sourceRawClass, that.sourceRawClass);
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields that equals compares, as the HashMap contract requires;
            // Objects.hash accepts the null raw classes.
            return Objects.hash(targetClass, targetRawClass, sourceClass, sourceRawClass);
        }
    }
}
