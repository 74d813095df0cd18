/*
 * Supplies the period member scope for an analysis report. Only periods of the report's period
 * type and period id that also lie in the template's period scope are kept. Detail templates and
 * fixed templates then expand those periods differently. Non-period dimensions get null.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IDimensionMemberStrategy;

import org.apache.commons.collections.CollectionUtils;

public class SynthesisPeriodMemberStrategy implements IDimensionMemberStrategy {
  private AnalysisReport analysisReport;

  public SynthesisPeriodMemberStrategy(AnalysisReport analysisReport) {
    this.analysisReport = analysisReport;
  }

  @Override
  public List<?> getMemberScope(Dimension dimension, TemplateDim periodDim) {
    if (!dimension.getDimType().isPeriodDim()) {
      return null;
    }
    // 根据报表的周期类型取得对应的周期成员
    ReportPeriodType reportPeriodType = analysisReport.getReportPeriodType();
    // 选择的周期类型
    PeriodType periodType = reportPeriodType.getPeriodType();
    List<PeriodMember> reportPeriodMemList = new ArrayList<>(10);
    // Starting from each top-level period member, gathers every member matching the report's
    // period type and report period id.
    List<PeriodMember> periodList = dimension.getMemberList(PeriodMember.class);
    for (PeriodMember periodMember : periodList) {
      reportPeriodMemList.addAll(periodMember
          .getAllMemberByPeriodTypeAndPeriodId(periodType, reportPeriodType.getReportPeriodId()));
    }
    // 只保留模板维度范围内的周期成员
    List<PeriodMember> periodMemberList = reportPeriodMemList.stream()
        .filter(item -> periodDim.getMemberScope().contains(item.getId())).collect(Collectors.toList());
    // The template type decides the expansion: detail templates use acquireScopeForDetail and all
    // others use acquireScopeForFix.
    if (analysisReport.getTemplate().getTemplateType().isDetail()) {
      // 明细报表
      return acquireScopeForDetail(periodMemberList);
    }
    return acquireScopeForFix(periodMemberList);
  }

  /**
   * Without a detail report type, only the matched periods are returned. Otherwise all their
   * descendants come first, followed by the matched periods themselves.
   */
  private List<Long> acquireScopeForFix(List<PeriodMember> periodMemberList) {
    // 汇总层级
    if (!analysisReport.isContainDetailReportType()) {
      return periodMemberList.stream().map(DimMember::getId).collect(Collectors.toList());
    }
    List<Long> collect = periodMemberList.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream)
        .map(DimMember::getId).collect(Collectors.toList());
    collect.addAll(periodMemberList.stream().map(DimMember::getId).collect(Collectors.toList()));
    return collect;
  }

  private List<Long> acquireScopeForDetail(List<PeriodMember> periodMemberList) {
    List<Long> collect = new ArrayList<>(10);
    for (PeriodMember periodMember : periodMemberList) {
      // A period counts as a leaf when it has no children, or exactly one child with the same
      // number. Leaves add their own id; any other period adds all its descendants.
      if ((periodMember.getChildren() != null && periodMember.getChildren().size() == 1
          && periodMember.getChildren().get(0).getNumber().equals(periodMember.getNumber()))
          || CollectionUtils.isEmpty(periodMember.getChildren())) {
        collect.add(periodMember.getId());
      } else {
        collect
            .addAll(periodMember.getAllChildMember().stream().map(DimMember::getId).collect(Collectors.toList()));
      }
    }
    // Every matched period id is appended after the loop, so a leaf's id appears twice; a
    // childless period M yields [M, M].
    collect.addAll(periodMemberList.stream().map(DimMember::getId).collect(Collectors.toList()));
    return collect;
  }
}
