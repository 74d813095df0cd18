/*
 * Generates the period (time) members of one model and report type for given fiscal years and
 * saves them as fpm_member records. A root instance holds the parameters and the dimension. For
 * each enabled period type it builds one list of nodes per level (year, year-week, half year,
 * quarter, month, month-week, ten-day, day), hangs every level under the one before it by matching
 * start dates against the parent's date range, and derives codes, long codes and levels on the
 * way. The nodes are then copied field by field into dynamic objects and saved in one transaction.
 * They are handed to a member sync service only after that transaction commits.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.period;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.opservice.shrek.ShrekMemberSyncService;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.MemberSumEnum;
import kd.tmc.fpm.common.enums.WeekEnum;
import kd.tmc.fpm.common.utils.DateTimeUtil;
import kd.tmc.fpm.common.utils.GlobalIdUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * One type plays two roles. The root, built with a PeriodParamInfo, supplies the id, dimension and
 * parameters that drive generation. The member nodes made by genTree carry no parameters and only
 * hold data, so methods that read paramInfo must be called on the root.
 */
public class PeriodMemTree {

    private static final Log logger = LogFactory.getLog(PeriodMemTree.class);

    //子节点为树形结构
    private List<PeriodMemTree> children = new ArrayList<>();
    //基础数据列
    private java.lang.Long id = GlobalIdUtil.genGlobalLongId();
    //名称
    private java.lang.String name;
    //编码
    private java.lang.String number;
    //父节点
    private java.lang.Long parent = 0L;
    //是否叶子
    private java.lang.Boolean isleaf = true;
    //级次
    private int level = 0;
    //成员长编码
    private java.lang.String longnumber;
    //成员状态
    private java.lang.String status;
    //创建者
    private java.lang.Long creator;
    //有效性
    private java.lang.String enable;
    //创建时间
    private java.util.Date createTime;
    //维度类型(时间维度和公共维度)
    private java.lang.String dimtype;
    //体系
    private java.lang.Long bodysystem;
    //修改时间
    private java.util.Date modifytime;
    //修改者
    private java.lang.Long modifier;
    //开始时间
    private java.util.Date startdate;
    //结束时间
    private java.util.Date enddate;
    //关联报表类型
    private java.lang.Long reporttype;
    //年度
    private int year;
    //序号
    private Long serial;
    //Y(年) HY(上下半年) Q(季度) M(月) TD(上中下旬) MW(周（月）) YW(周(年)) D(日)
    private String periodtype;
    //维度
    private Long dimension;

    /**
     * Entity name used both to create the dynamic objects and in the existence check of validate.
     */
    private static final String PERIODMEMBER = "fpm_member";

    public static final String PREFIX_Y = "Y";
    public static final String PREFIX_HY = "HY";
    public static final String PREFIX_SE = "Q";
    public static final String PREFIX_M = "M";
    public static final String PREFIX_TD = "TD";
    public static final String PREFIX_MW = "MW";
    public static final String PREFIX_YW = "YW";
    public static final String PREFIX_D = "D";
    /**
     * A prefix's position in this list feeds the year node's serial. Only the eight single
     * prefixes are present, so a compound prefix such as Y_HY is not found.
     */
    private static final List<String> PREFIX_LIST = Arrays.asList(PREFIX_Y, PREFIX_HY, PREFIX_SE, PREFIX_M, PREFIX_TD, PREFIX_MW, PREFIX_YW, PREFIX_D);

    /**
     * Each flag occupies its own bit, so period types can be OR'ed into one mask and tested with
     * (flag & X) == X. The flag values do not define the order of levels; that order is fixed by
     * the sequence of blocks in the private createTree.
     */
    private static final int FLAG_YEAR = 0x10000000; // 年
    private static final int FLAG_WEEK_YEAR = 0x02000000; // 周(年)
    private static final int FLAG_HALF_YEAR = 0x01000000; // 半年
    private static final int FLAG_QUARTER = 0x00100000; // 季度
    private static final int FLAG_MONTH = 0x00010000; // 月
    private static final int FLAG_TENDAYS = 0x00001000; // 旬
    private static final int FLAG_WEEK_MONTH = 0x00000100; // 周（月）
    private static final int FLAG_DAY = 0x00000010; // 日

    /**
     * Null on nodes created through the no-arg constructor.
     */
    private PeriodParamInfo paramInfo;

    /**
     * Used by genTree for member nodes, which therefore have no paramInfo.
     */
    public PeriodMemTree() {
    }

    public PeriodMemTree(PeriodParamInfo paramInfo) {
        this.paramInfo = paramInfo;
    }

    /**
     * 把树节点转为动态实体
     * 使用反射遍历属性
     */
    public DynamicObject initToDyna(PeriodMemTree treeList) {
        // Reflection walks the node's class and its superclasses and writes every non-static,
        // non-synthetic field as a property under its own name. It skips the child list, the
        // parameters and the names serialVersionUID and this$0, so renaming a field changes the
        // property written. Afterward dimension is overwritten with this instance's value, sum
        // type is fixed to plus, and sort code repeats the long code. Any failure is rethrown as
        // KDBizException carrying only the message.
        DynamicObject periodObj = BusinessDataServiceHelper.newDynamicObject(getDynaEntityname());
        Class<?> clazz = treeList.getClass();
        try {
            for (; clazz != Object.class; clazz = clazz.getSuperclass()) {
                Field[] fields = clazz.getDeclaredFields();
                for (Field fie : fields) {
                    if (fie.isSynthetic() || Modifier.isStatic(fie.getModifiers())) {
                        continue;
                    }
                    ReflectionUtils.makeAccessible(fie);
                    String fiename = fie.getName();
                    if (fiename.equals("children")
                            || fiename.equals("paramInfo")
                            || fiename.equals("serialVersionUID")
                            || fiename.equals("this$0")) {
                        continue;
                    }
                    // Reads the node passed in, not this instance, so each record keeps its own
                    // node's values.
                    periodObj.set(fiename, fie.get(treeList));
                }
            }
            // genTree nodes have no dimension, so the root's value is what every saved member
            // receives.
            periodObj.set("dimension", dimension);
            periodObj.set("sumtype", MemberSumEnum.PLUS.getCode());
            periodObj.set("sortcode", treeList.getLongnumber());
            return periodObj;
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Creates presetYear consecutive years starting at year. It returns the labels of the years
     * created and of those refused because their members already exist. Example: year 2024 and
     * presetYear 2, with 2024 already present, gives ("[FY2025]", "[FY2024]"). Created labels are
     * joined without a separator and refused ones with commas. A presetYear of 0 or less runs no
     * iteration and returns two empty strings. All years share this root, so its children list
     * grows with each created year.
     */
    public Pair<String, String> createTree(int year, int presetYear) {
        StringJoiner successYear = new StringJoiner("");
        StringJoiner errorYear = new StringJoiner(",");
        for (int i = year; i < year + presetYear; i++) {
            if (validate(i)) {
                errorYear.add(String.format("[FY%s]", i));
            } else {
                this.createTree(i);
                successYear.add(String.format("[FY%s]", i));
            }
        }
        return Pair.of(successYear.toString(), errorYear.toString());
    }

    /**
     * Returns true when period members already exist for the model, report type and year, and such
     * a year is skipped. When the root has no dimension the check is not run and the year is
     * treated as new. The model string is parsed with Long.valueOf, so a non-numeric model raises
     * NumberFormatException.
     */
    private boolean validate(int year) {
        if (this.getDimension() == null) {
            return false;
        }
        QFilter modelQFilter = new QFilter("bodysystem", "=", Long.valueOf(paramInfo.getModel())).and("dimtype", "=", DimsionEnums.PERIOD.getNumber());
        QFilter reportQFilter = new QFilter("reporttype", "=", paramInfo.getReportType());
        QFilter yearQFilter = new QFilter("year", "=", year);
        return TmcDataServiceHelper.exists(PERIODMEMBER, new QFilter[]{modelQFilter, reportQFilter, yearQFilter});
    }

    /**
     * 创建指定年度时间及其父节点
     *
     * @param year
     */
    public void createTree(int year) {
        //一级子节点
        if (paramInfo.isHasYear()) {
            // 年
            int flag = FLAG_YEAR;
            // Each enabled period type produces its own separate tree through the private
            // createTree, with its own year node whose code begins with that type's prefix. Every
            // mask passed includes FLAG_YEAR, so the first level built is always the year. The
            // year-only tree uses prefix Y.
            createTree(year, flag, PREFIX_Y);
        }
        if (paramInfo.isHasHalfYear()) {
            // 年度、半年度
            String pre = PREFIX_HY;
            int flag = FLAG_YEAR | FLAG_HALF_YEAR;
            //上下半年显示在年度中
            if (paramInfo.isYearInHYear()) {
                // Showing half years inside the year changes only the code prefix; the mask
                // already contains the year bit.
                pre = PREFIX_Y + "_" + PREFIX_HY;
            }
            createTree(year, flag, pre);
        }
        if (paramInfo.isHasQuarter()) {
            // 年度、季度、半年度
            String pre = PREFIX_SE;
            int flag = FLAG_YEAR | FLAG_QUARTER;
            if (paramInfo.isHalfYearInQuarter()) {
                flag = flag | FLAG_HALF_YEAR;
                pre = PREFIX_HY + "_" + PREFIX_SE;
            }
            // This is checked after the half-year option. When both apply, the prefix becomes Y_Q
            // while the mask keeps the half-year bit, giving year, half year and quarter levels
            // under codes prefixed Y_Q.
            if (paramInfo.isYearInQuarter()) {
                pre = PREFIX_Y + "_" + PREFIX_SE;
            }
            createTree(year, flag, pre);
        }
        if (paramInfo.isHasMonth()) {
            // 年度、季度、半年度、月
            String pre = PREFIX_M;
            int flag = FLAG_YEAR | FLAG_MONTH;
            if (paramInfo.isQuarterinMonth()) {
                flag |= FLAG_QUARTER;
                pre = PREFIX_SE + "_" + PREFIX_M;
            }
            // Later options override the prefix set by earlier ones. With quarter and half year
            // both enabled, the prefix is HY_M and the levels are year, half year, quarter and
            // month. The year option then replaces the prefix with Y_M; OR-ing FLAG_YEAR again has
            // no effect because it is already set.
            if (paramInfo.isHalfyearinMonth()) {
                flag |= FLAG_HALF_YEAR;
                pre = PREFIX_HY + "_" + PREFIX_M;
            }
            if (paramInfo.isYearInMonth()) {
                pre = PREFIX_Y + "_" + PREFIX_M;
                flag |= FLAG_YEAR;
            }
            createTree(year, flag, pre);
        }
        if (paramInfo.isHastenDay()) {
            // 年度、月、旬
            String pre = PREFIX_TD;
            int flag = FLAG_YEAR | FLAG_TENDAYS;
            // With months enabled, ten-day nodes hang under months instead of directly under the
            // year.
            if (paramInfo.isMonthInTenday()) {
                flag |= FLAG_MONTH;
                pre = PREFIX_M + "_" + pre;
            }
            createTree(year, flag, pre);
        }
        if (paramInfo.isHasYearWeek()) {
            // 年度、周
            int flag = FLAG_YEAR | FLAG_WEEK_YEAR;
            createTree(year, flag, PREFIX_YW);
        }
        if (paramInfo.isHasMonthWeek()) {
            // 年度、月、周（月）
            String pre = PREFIX_MW;
            int flag = FLAG_YEAR | FLAG_WEEK_MONTH;
            if (paramInfo.isMonthInMonthWeek()) {
                flag |= FLAG_MONTH;
                pre = PREFIX_M + "_" + pre;
            }
            createTree(year, flag, pre);
        }
        if (paramInfo.isHasDay()) {
            // 年度、日
            String pre = PREFIX_D;
            int flag = FLAG_YEAR | FLAG_DAY;
            // Days get only one week or ten-day parent: year-week wins over month-week, which wins
            // over ten-day. The month option adds a month level in the month-week and ten-day
            // branches or on its own, and is ignored when year-weeks are chosen.
            if (paramInfo.isYearWeekInDay()) {
                flag |= FLAG_WEEK_YEAR;
                pre = PREFIX_YW + "_" + pre;
            } else if (paramInfo.isMonthWeekInDay()) {
                flag |= FLAG_WEEK_MONTH;
                pre = PREFIX_MW + "_" + pre;
                if (paramInfo.isMonthInDay()) {
                    flag |= FLAG_MONTH;
                }
            } else if (paramInfo.isTenDayInDay()) {
                flag |= FLAG_TENDAYS;
                pre = PREFIX_TD + "_" + pre;
                if (paramInfo.isMonthInDay()) {
                    flag |= FLAG_MONTH;
                }
            } else if (paramInfo.isMonthInDay()) {
                flag |= FLAG_MONTH;
                pre = PREFIX_M + "_" + pre;
            }
            createTree(year, flag, pre);
        }
    }

    /**
     * 创建指定年度和期限的时间成员并挂到父节点下
     * 年度为必选期间，因此默认都有年度节点，不需要挂父节点
     *
     * @param year    年度
     * @param flag    标识
     * @param prefix  成员编码前缀
     */
    private void createTree(int year, int flag, String prefix) {
        // Builds one list per level in a fixed order (year, year-week, half year, quarter, month,
        // month-week, ten-day, day), keeping only the levels present in flag. setHierarchy later
        // hangs each list under the list just before it, so this order defines the tree. Every
        // node's code starts with the year node's code, and its name with the year's name.
        List<List<PeriodMemTree>> treeList = new ArrayList<>(10);

        //1. 创建所有节点并挂到维度下, 后续根据类型创建上级节点
        //1.1. 年
        if ((flag & FLAG_YEAR) == FLAG_YEAR) {
            List<PeriodMemTree> currTreeList = new ArrayList<>(10);
            // 年度序号：年份 * 100 + 前缀序号
            int seq = year * 100 + PREFIX_LIST.indexOf(prefix) + 1;
            String name = getTreeName(FLAG_YEAR, year);
            String number = getTreeNumber(prefix, FLAG_YEAR, year);
            currTreeList.add(genTree(name, number, PREFIX_Y, year, 1, 1, 12, 31, seq));
            treeList.add(currTreeList);
        }
        //1.2. 周
        if ((flag & FLAG_WEEK_YEAR) == FLAG_WEEK_YEAR) {
            List<PeriodMemTree> currTreeList = new ArrayList<>(10);

            WeekEnum customStartNode = paramInfo.getStartNode();
            // The calendar starts on January 1 with the custom first day of week applied before
            // any week arithmetic. If parsing fails the error is logged and the calendar keeps the
            // current date.
            Calendar calendar = Calendar.getInstance();
            // 设置周的第一天
            calendar.setFirstDayOfWeek(customStartNode.getWeekVal());
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                calendar.setTime(sdf.parse(String.format("%d-01-01", year)));
            } catch (ParseException ignore) {
                logger.error("时间设置异常：", ignore);
            }

            // December always ends on the 31st. The loop ends once a week closing on that day has
            // been written.
            int yearLastDay = 31;
            int week = 1;
            while (true) {
                int month = calendar.get(Calendar.MONTH) + 1;
                int startDay = calendar.get(Calendar.DAY_OF_MONTH);
                int endDay;
                // 定位到指定周的开头
                if (week == 1) {
                    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                    if (dayOfWeek == customStartNode.getPreWeekVal()) {
                        calendar.add(Calendar.DATE, 7);
                    } else if (dayOfWeek >= customStartNode.getWeekVal()) {
                        int interval = 6 - (dayOfWeek - customStartNode.getWeekVal());
                        calendar.add(Calendar.DATE, interval);
                    } else if (dayOfWeek < customStartNode.getWeekVal()) {
                        int interval = customStartNode.getWeekVal() - 1 - dayOfWeek;
                        calendar.add(Calendar.DATE, interval);
                    }
                    endDay = calendar.get(Calendar.DAY_OF_MONTH);
                    calendar.add(Calendar.DATE, 1);
                } else {
                    // A December week starting on the 24th or later is stretched to the 31st
                    // instead of spilling into the next year, so the last week may last up to
                    // eight days. The calendar is not advanced here because the loop ends right
                    // after.
                    if (month == 12 && startDay + 7 >= yearLastDay) {
                        endDay = yearLastDay;
                    } else {
                        // Other weeks last seven days. A week crossing a month end yields an end
                        // day smaller than its start day, and genTree resolves this by moving the
                        // end into the next month.
                        calendar.add(Calendar.DATE, 6);
                        endDay = calendar.get(Calendar.DAY_OF_MONTH);
                        calendar.add(Calendar.DATE, 1);
                    }
                }
                String name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_WEEK_YEAR, week);
                String number = getTreeNumber(prefix, FLAG_YEAR, year) + "." + getTreeNumber(prefix, FLAG_WEEK_YEAR, week);
                // The start month is passed as both start and end month, and the serial is the
                // week number.
                currTreeList.add(genTree(name, number, PREFIX_YW, year, month, startDay, month, endDay, week));

                if (month == 12 && endDay == yearLastDay) {
                    treeList.add(currTreeList);
                    break;
                } else {
                    week++;
                }
            }
        }

        //1.3. 半年
        if ((flag & FLAG_HALF_YEAR) == FLAG_HALF_YEAR) {
            List<PeriodMemTree> currTreeList = new ArrayList<>();
            //上半年
            String name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_HALF_YEAR, 1);
            String number = getTreeNumber(prefix, FLAG_YEAR, year) + "." + getTreeNumber(prefix, FLAG_HALF_YEAR, 1);
            // The first half ends on June 30 and the second runs from July 1 to December 31, with
            // serials 1 and 2.
            currTreeList.add(genTree(name, number, PREFIX_HY, year, 1, 1, 6, 30, 1));
            //下半年
            name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_HALF_YEAR, 2);
            number = getTreeNumber(prefix, FLAG_YEAR, year) + "." + getTreeNumber(prefix, FLAG_HALF_YEAR, 2);
            currTreeList.add(genTree(name, number, PREFIX_HY, year, 7, 1, 12, 31, 2));
            treeList.add(currTreeList);
        }

        //1.4. 季
        if ((flag & FLAG_QUARTER) == FLAG_QUARTER) {
            List<PeriodMemTree> currTreeList = new ArrayList<>();
            String name;
            String number;
            name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_QUARTER, 1);
            // Quarter codes embed the half year they fall in (quarters 1-2 under HF01, 3-4 under
            // HF02) even when no half-year level is built. For example, the third quarter of 2024
            // with prefix Q is Q_Y2024.HF02.Q03.
            number = getTreeNumber(prefix, FLAG_YEAR, year) + "." + getTreeNumber(prefix, FLAG_HALF_YEAR, 1) + "." + getTreeNumber(prefix, FLAG_QUARTER, 1);
            currTreeList.add(genTree(name, number, PREFIX_SE, year, 1, 1, 3, 31, 1));
            name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_QUARTER, 2);
            number = getTreeNumber(prefix, FLAG_YEAR, year) + "." + getTreeNumber(prefix, FLAG_HALF_YEAR, 1) + "." + getTreeNumber(prefix, FLAG_QUARTER, 2);
            currTreeList.add(genTree(name, number, PREFIX_SE, year, 4, 1, 6, 30, 2));
            name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_QUARTER, 3);
            number = getTreeNumber(prefix, FLAG_YEAR, year) + "." + getTreeNumber(prefix, FLAG_HALF_YEAR, 2) + "." + getTreeNumber(prefix, FLAG_QUARTER, 3);
            currTreeList.add(genTree(name, number, PREFIX_SE, year, 7, 1, 9, 30, 3));
            name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_QUARTER, 4);
            number = getTreeNumber(prefix, FLAG_YEAR, year) + "." + getTreeNumber(prefix, FLAG_HALF_YEAR, 2) + "." + getTreeNumber(prefix, FLAG_QUARTER, 4);
            currTreeList.add(genTree(name, number, PREFIX_SE, year, 10, 1, 12, 31, 4));
            treeList.add(currTreeList);
        }

        //1.5. 月
        if ((flag & FLAG_MONTH) == FLAG_MONTH) {
            List<PeriodMemTree> currTreeList = new ArrayList<>(10);
            // The calendar steps one month at a time from January 1 until the year changes, so
            // exactly twelve nodes are made.
            Calendar calendar = getYearFirstDayCalendar(year);
            while (true) {
                // 检查是不是下一年
                if (calendar.get(Calendar.YEAR) != year) {
                    break;
                }
                int month = calendar.get(Calendar.MONTH) + 1;
                // getMonthLastDay expects a zero-based month, hence month - 1.
                int endDay = getMonthLastDay(year, month - 1);
                String name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_MONTH, month);
                // The quarter segment is ceil(month / 3.0) even when no quarter level exists; for
                // May, 5 / 3.0 = 1.67 rounds up to 2, giving ...Q02.M05.
                String number = getTreeNumber(prefix, FLAG_YEAR, year) + "." + getTreeNumber(prefix, FLAG_QUARTER, (int) Math.ceil(month / 3.0)) + "." + getTreeNumber(prefix, FLAG_MONTH, month);
                currTreeList.add(genTree(name, number, PREFIX_M, year, month, 1, month, endDay, month));
                calendar.add(Calendar.MONTH, 1);
            }
            treeList.add(currTreeList);
        }

        //1.6. 周（月）
        if ((flag & FLAG_WEEK_MONTH) == FLAG_WEEK_MONTH) {
            List<PeriodMemTree> currTreeList = new ArrayList<>(10);
            Calendar calendar = getYearFirstDayCalendar(year);

            // 获取用户自定义一周开始
            WeekEnum customStartNode = paramInfo.getStartNode();
            while (true) {
                // 开头先检查是不是下一年
                if (calendar.get(Calendar.YEAR) != year) {
                    break;
                }

                int month = calendar.get(Calendar.MONTH) + 1;
                int monthLastDay = getMonthLastDay(year, month - 1);

                // A separate calendar walks the days of the current month from its 1st using the
                // custom week start, while the outer calendar only steps month by month.
                Calendar inMonthCalendar = Calendar.getInstance();
                inMonthCalendar.setFirstDayOfWeek(customStartNode.getWeekVal());
                inMonthCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
                int week = 1;
                int endDay;
                while (true) {
                    int startDay = inMonthCalendar.get(Calendar.DAY_OF_MONTH);
                    // 定位到指定周的开头
                    if (week == 1) {
                        int dayOfWeek = inMonthCalendar.get(Calendar.DAY_OF_WEEK);
                        if (dayOfWeek == customStartNode.getPreWeekVal()) {
                            inMonthCalendar.add(Calendar.DATE, 7);
                        } else if (dayOfWeek >= customStartNode.getWeekVal()) {
                            int interval = 6 - (dayOfWeek - customStartNode.getWeekVal());
                            inMonthCalendar.add(Calendar.DATE, interval);
                        } else if (dayOfWeek < customStartNode.getWeekVal()) {
                            int interval = customStartNode.getWeekVal() - 1 - dayOfWeek;
                            inMonthCalendar.add(Calendar.DATE, interval);
                        }
                        endDay = inMonthCalendar.get(Calendar.DAY_OF_MONTH);
                        inMonthCalendar.add(Calendar.DATE, 1);
                    } else {
                        // The month's final week is stretched to its last day when the remaining
                        // days are too few for another full week. In a 30-day month, a week
                        // starting on the 23rd ends on the 30th; the else branch then always stays
                        // inside the month, so no month-week crosses into the next month.
                        if (startDay + 7 >= monthLastDay) {
                            endDay = monthLastDay;
                        } else {
                            inMonthCalendar.add(Calendar.DATE, 6);
                            endDay = inMonthCalendar.get(Calendar.DAY_OF_MONTH);
                            inMonthCalendar.add(Calendar.DATE, 1);
                        }
                    }

                    String name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_MONTH, month) + getTreeName(FLAG_WEEK_MONTH, week);
                    String number = getTreeNumber(prefix, FLAG_YEAR, year) + "." + getTreeNumber(prefix, FLAG_MONTH, month) + "." + getTreeNumber(prefix, FLAG_WEEK_MONTH, week);
                    // The serial is month * 100 + week, so the third week of March is 303.
                    currTreeList.add(genTree(name, number, PREFIX_MW, year, month, startDay, month, endDay, month * 100 + week));

                    // The outer calendar moves to the next month only once the month's last week
                    // has been written.
                    if (endDay == monthLastDay) {
                        calendar.add(Calendar.MONTH, 1);
                        break;
                    } else {
                        week++;
                    }
                }
            }
            treeList.add(currTreeList);
        }

        //1.7. 旬
        if ((flag & FLAG_TENDAYS) == FLAG_TENDAYS) {
            List<PeriodMemTree> currTreeList = new ArrayList<>(10);

            Calendar calendar = getYearFirstDayCalendar(year);
            while (true) {
                // 检查是不是下一年
                if (calendar.get(Calendar.YEAR) != year) {
                    break;
                }
                int month = calendar.get(Calendar.MONTH) + 1;
                // 上旬
                String name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_MONTH, month) + getTreeName(FLAG_TENDAYS, 1);
                String number = getTreeNumber(prefix, FLAG_YEAR, year) + "." + getTreeNumber(prefix, FLAG_MONTH, month) + "." + getTreeNumber(prefix, FLAG_TENDAYS, 1);
                // Ten-days are fixed as the 1st to the 10th, the 11th to the 20th, and the 21st to
                // the month's last day. Their serials are month * 100 + 1..3, e.g. 202 for the
                // middle ten-day of February.
                currTreeList.add(genTree(name, number, PREFIX_TD, year, month, 1, month, 10, month * 100 + 1));
                // 中旬
                name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_MONTH, month) + getTreeName(FLAG_TENDAYS, 2);
                number = getTreeNumber(prefix, FLAG_YEAR, year) + "." + getTreeNumber(prefix, FLAG_MONTH, month) + "." + getTreeNumber(prefix, FLAG_TENDAYS, 2);
                currTreeList.add(genTree(name, number, PREFIX_TD, year, month, 11, month, 20, month * 100 + 2));
                // 下旬
                name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_MONTH, month) + getTreeName(FLAG_TENDAYS, 3);
                number = getTreeNumber(prefix, FLAG_YEAR, year) + "." + getTreeNumber(prefix, FLAG_MONTH, month) + "." + getTreeNumber(prefix, FLAG_TENDAYS, 3);
                int lastDay = getMonthLastDay(year, month - 1);
                currTreeList.add(genTree(name, number, PREFIX_TD, year, month, 21, month, lastDay, month * 100 + 3));
                calendar.add(Calendar.MONTH, 1);
            }
            treeList.add(currTreeList);
        }

        //1.8. 日
        if ((flag & FLAG_DAY) == FLAG_DAY) {
            List<PeriodMemTree> currTreeList = new ArrayList<>(10);

            Calendar calendar = getYearFirstDayCalendar(year);

            // Makes one node per calendar day of the year (365 or 366), with serial month * 100 +
            // day, e.g. 1231 for December 31.
            while (true) {
                // 检查是不是下一年
                if (calendar.get(Calendar.YEAR) != year) {
                    break;
                }
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                String name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_MONTH, month) + getTreeName(FLAG_DAY, day);
                String number = getTreeNumber(prefix, FLAG_YEAR, year) + "." + getTreeNumber(prefix, FLAG_MONTH, month) + "." + getTreeNumber(prefix, FLAG_DAY, day);
                currTreeList.add(genTree(name, number, PREFIX_D, year, month, day, month, day, month * 100 + day));
                calendar.add(Calendar.DATE, 1);
            }
            treeList.add(currTreeList);
        }

        //2. 给各项数据设置上下级
        setHierarchy(year, treeList);
        // Lists are flattened in level order and converted by this root, so every record gets the
        // root's dimension.
        List<DynamicObject> periodObjs = treeList.stream().flatMap(Collection::stream).map(this::initToDyna).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(periodObjs)) {
            return;
        }
        DynamicObject[] saveData;
        // TX.required joins an existing transaction or opens one. On any failure during the save,
        // the transaction is marked for rollback and the exception rethrown.
        try (TXHandle tx = TX.required()) {
            try {
                saveData = periodObjs.toArray(new DynamicObject[0]);
                SaveServiceHelper.save(saveData);
                // The sync runs only after a successful commit and inside its own new transaction.
                // A rolled-back save is therefore never synced, and a sync failure cannot undo the
                // committed members. Exceptions from process or afterProcess go to
                // handlerException instead of propagating.
                TX.addCommitListener(new CommitListener() {
                    @Override
                    public void onCommitted() {
                        try (TXHandle tx = TX.requiresNew()) {
                            ShrekMemberSyncService shrekMemberSyncService = new ShrekMemberSyncService();
                            try {
                                shrekMemberSyncService.process(saveData);
                                shrekMemberSyncService.afterProcess(saveData);
                            } catch (Exception ex) {
                                shrekMemberSyncService.handlerException(saveData);
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * The first list hangs under the root, and each later list under the list immediately before
     * it. Every date of the year is mapped to the parent covering it by walking dates in order,
     * advancing to the next parent once the current one's end date is earlier than the date. Each
     * child is then matched through its start date. Example: with quarters above months, January 1
     * to March 31 map to Q1 and April 1 moves to Q2, so April lands under Q2.
     */
    private void setHierarchy(int year, List<List<PeriodMemTree>> treeList) {
        for (int i = 0; i < treeList.size(); i++) {
            List<PeriodMemTree> currTreeList = treeList.get(i);
            // 以年度为顶级
            if (i == 0) {
                for (PeriodMemTree currTree : currTreeList) {
                    setParent(this, currTree);
                }
            } else {
                List<PeriodMemTree> directPTreeList = treeList.get(i - 1);
                // A parent level without nodes leaves this level unattached.
                if (directPTreeList.size() == 0) {
                    continue;
                }
                Map<String, PeriodMemTree> dateMap = new HashMap<>();

                Calendar calendar = getYearFirstDayCalendar(year);

                int pTreeIdx = 0;
                PeriodMemTree pTree = directPTreeList.get(pTreeIdx);
                while (true) {
                    // 检查是不是下一年
                    if (calendar.get(Calendar.YEAR) != year) {
                        break;
                    }
                    Date curDate = calendar.getTime();
                    // The walk advances at most one parent per day and never goes back, so it
                    // relies on the parent list being in date order with ranges that follow each
                    // other without gaps.
                    if (pTree.getEndDate().compareTo(curDate) < 0) {
                        // Dates after the last parent's end stay unmapped and the walk stops.
                        if (pTreeIdx == directPTreeList.size() - 1) {
                            break;
                        }
                        pTreeIdx++;
                        pTree = directPTreeList.get(pTreeIdx);
                    }

                    String dateStr = DateTimeUtil.formatDate(curDate);
                    dateMap.put(dateStr, pTree);
                    calendar.add(Calendar.DATE, 1);
                }
                for (PeriodMemTree currTree : currTreeList) {
                    String dateStr = DateTimeUtil.formatDate(currTree.getStartDate());
                    // A child whose start date is not in the map is not linked and keeps parent 0,
                    // level 0 and no long code.
                    PeriodMemTree matchedPTree = dateMap.get(dateStr);
                    if (matchedPTree != null) {
                        setParent(matchedPTree, currTree);
                    }
                }
            }
        }
    }

    /**
     * @param prefix 前缀
     * @param flag   类型标识
     * @param val    值, 如果为年度，传递年度，其他传递具体值即可
     * @return
     */
    private String getTreeNumber(String prefix, int flag, int val) {
        // Builds one code segment. The year segment is the prefix, then _Y or _FY, then the year.
        // Every other segment ignores prefix and is a fixed tag plus the value padded to two
        // digits, with HF rather than HY for half years. For example, month 3 gives M03 and year
        // 2024 with prefix M gives M_Y2024. The tag depends only on paramInfo, so it is the same
        // throughout a run. A flag that is not a single known bit returns null.
        String valStr = String.format("%02d", val);
        String yearSign = "_FY";
        if (paramInfo.isHasYear() || paramInfo.isHasQuarter() || paramInfo.isHasHalfYear() || paramInfo.isYearInMonth() || paramInfo.isQuarterinMonth() || paramInfo.isHalfyearinMonth()) {
            yearSign = "_Y";
        }
        if (flag == FLAG_YEAR) {
            return prefix + yearSign + valStr;
        } else if (flag == FLAG_WEEK_YEAR) {
            return PREFIX_YW + valStr;
        } else if (flag == FLAG_HALF_YEAR) {
            return "HF" + valStr;
        } else if (flag == FLAG_QUARTER) {
            return PREFIX_SE + valStr;
        } else if (flag == FLAG_MONTH) {
            return PREFIX_M + valStr;
        } else if (flag == FLAG_WEEK_MONTH) {
            return PREFIX_MW + valStr;
        } else if (flag == FLAG_TENDAYS) {
            return PREFIX_TD + valStr;
        } else if (flag == FLAG_DAY) {
            return PREFIX_D + valStr;
        }
        return null;
    }

    /**
     * Names come from localized resources. Years, months and days use the plain number, while
     * weeks and quarters use the two-digit form. Half years and ten-days pick a fixed text by
     * value, with any value other than 1 (or 1 and 2 for ten-days) taking the last text. Callers
     * concatenate segments, so a day's name joins the year, month and day names. An unknown flag
     * returns null.
     */
    private String getTreeName(int flag, int val) {
        String valStr = String.format("%02d", val);
        if (flag == FLAG_YEAR) {
            return String.join("", val + "", ResManager.loadKDString("年", "PeriodMemTree_0", "tmc-fpm-formplugin", new Object[0]));
        } else if (flag == FLAG_WEEK_YEAR) {
            return String.join("", valStr, ResManager.loadKDString("周", "PeriodMemTree_1", "tmc-fpm-formplugin", new Object[0]));
        } else if (flag == FLAG_HALF_YEAR) {
            return val == 1 ? ResManager.loadKDString("上半年", "PeriodMemTree_2", "tmc-fpm-formplugin", new Object[0]) : ResManager.loadKDString("下半年", "PeriodMemTree_3", "tmc-fpm-formplugin", new Object[0]);
        } else if (flag == FLAG_QUARTER) {
            return String.join("", valStr, ResManager.loadKDString("季度", "PeriodMemTree_4", "tmc-fpm-formplugin", new Object[0]));
        } else if (flag == FLAG_MONTH) {
            return String.join("", val + "", ResManager.loadKDString("月", "PeriodMemTree_5", "tmc-fpm-formplugin", new Object[0]));
        } else if (flag == FLAG_WEEK_MONTH) {
            return String.join("", valStr, ResManager.loadKDString("周", "PeriodMemTree_1", "tmc-fpm-formplugin", new Object[0]));
        } else if (flag == FLAG_TENDAYS) {
            return val == 1 ? ResManager.loadKDString("上旬", "PeriodMemTree_6", "tmc-fpm-formplugin", new Object[0]) :
                    (val == 2 ? ResManager.loadKDString("中旬", "PeriodMemTree_7", "tmc-fpm-formplugin", new Object[0]) :
                            ResManager.loadKDString("下旬", "PeriodMemTree_8", "tmc-fpm-formplugin", new Object[0]));
        } else if (flag == FLAG_DAY) {
            return String.join("", val + "", ResManager.loadKDString("日", "PeriodMemTree_9", "tmc-fpm-formplugin", new Object[0]));
        }
        return null;
    }

    /**
     * 为树节点添加父子级关系
     */
    private void setParent(PeriodMemTree parent, PeriodMemTree currTree) {
        // Links a child and derives its parent id, long code and level, so the parent's long code
        // must already be set; setHierarchy ensures this by linking top-down. When the parent is
        // the root (same id), parent stays 0 and the long code starts with the report type number
        // loaded from fpm_orgreporttype, once per top-level node. Because child codes repeat the
        // year code, report type RT and year M_Y2024 give RT.M_Y2024, and March below it gives
        // RT.M_Y2024.M_Y2024.Q01.M03.
        parent.getChildren().add(currTree);
        parent.setIsleaf(Boolean.FALSE);
        if (this.getId().compareTo(parent.getId()) == 0) {
            currTree.setParent(Long.valueOf("0"));
            String reportTypeNumber = BusinessDataServiceHelper.loadSingle(paramInfo.getReportType(), "fpm_orgreporttype").getString("number");
            currTree.setLongnumber(reportTypeNumber + "." + currTree.getNumber());
        } else {
            currTree.setParent(parent.getId());
            currTree.setLongnumber(parent.getLongnumber() + "." + currTree.getNumber());
        }
        currTree.setLevel(parent.getLevel() + 1);
    }

    /**
     * 数据转化
     */
    private PeriodMemTree genTree(String name, String number, String type, int year,
                                  int startMonth, int startDay, int endMonth, int endDay, int seq) {
        // Creates a detached node: enabled 1, status C, leaf, period dimension type, creator and
        // modifier from the current user, and the model parsed as a long. It has no dimension or
        // parameters, and parent 0 and level 0 until linked. When startDay exceeds endDay, the
        // period ends in the following month; a year-week from January 29 with end day 4 ends on
        // February 4.
        PeriodMemTree tree = new PeriodMemTree();

        //名称
        //编码
        //维护创建人id
        tree.setName(name);
        tree.setNumber(number);
        tree.setCreator(Long.valueOf(RequestContext.get().getUserId()));
        //创建默认体系
        tree.setBodysystem(Long.parseLong(paramInfo.getModel()));
        //维度类型(时间维度和公共维度)
        tree.setDimType(DimsionEnums.PERIOD.getNumber());
        //有效性默认启用
        tree.setEnable("1");
        //成员状态默认为使用中
        tree.setStatus("C");
        //关联报表类型 复制页面值
        tree.setReportType(paramInfo.getReportType());
        //是否叶子默认为是
        tree.setIsleaf(true);
        // 年度
        tree.setYear(year);
        // 序号
        tree.setSerial((long) seq);
        // 期间成员类型
        tree.setPeriodtype(type);
        //设置创建时间
        tree.setCreateTime(DateUtils.getCurrentTime());
        //设置修改时间
        tree.setModifytime(DateUtils.getCurrentTime());
        //修改人
        tree.setModifier(Long.valueOf(RequestContext.get().getUserId()));
        //设置开始时间
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, hence startMonth - 1. The start date goes through
        // DateUtils.getDataFormat with true and the end date with false.
        calendar.set(year, startMonth - 1, startDay, 0, 0, 0);
        Date startDate = DateUtils.getDataFormat(calendar.getTime(), true);
        tree.setStartDate(startDate);
        //设置结束时间
        if (startDay > endDay) {
            endMonth = endMonth + 1;
        }
        calendar.set(year, endMonth - 1, endDay, 0, 0, 0);
        Date endDate = DateUtils.getDataFormat(calendar.getTime(), false);
        tree.setEndDate(endDate);
        return tree;
    }

    private Calendar getYearFirstDayCalendar(int year) {
        // Returns a calendar on January 1 of year, the starting point for the month, month-week,
        // ten-day, day and hierarchy walks, which read only the year, month and day fields. A
        // parse failure is ignored and leaves the current time in place.
        Calendar calendar = Calendar.getInstance();
        // 设置周的第一天
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            calendar.setTime(sdf.parse(String.format("%d-01-01", year)));
        } catch (ParseException ignore) {
        }
        return calendar;
    }

    /**
     * 获得yearMonths指定月份的最后一天所在日
     */
    private int getMonthLastDay(int year, int month) {
        // Takes a zero-based month. It goes to the 1st, adds a month and steps back a day; for
        // 2024 and month 1 (February), that is March 1, then February 29, so it returns 29.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, 1, 0, 0, 0);
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    //-----------------------get/set-------------------------

    public String getDynaEntityname() {
        // initToDyna creates records of this entity, the same one validate checks.
        return PERIODMEMBER;
    }

    public List<PeriodMemTree> getChildren() {
        return children;
    }

    public void setChildren(List<PeriodMemTree> children) {
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    public Boolean getIsleaf() {
        return isleaf;
    }

    public void setIsleaf(Boolean isleaf) {
        this.isleaf = isleaf;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public PeriodParamInfo getParamInfo() {
        return paramInfo;
    }

    public void setParamInfo(PeriodParamInfo paramInfo) {
        this.paramInfo = paramInfo;
    }

    public java.lang.Long getId() {
        return id;
    }

    public Object readResolve() {
        // Gives this instance a new global id and returns it. Children linked earlier still hold
        // the old id as their parent, and setParent's root check compares against the new one.
        id = GlobalIdUtil.genGlobalLongId();
        return this;
    }

    public java.lang.String getStatus() {
        return status;
    }

    public void setStatus(java.lang.String status) {
        this.status = status;
    }

    public java.lang.Long getCreator() {
        return creator;
    }

    public void setCreator(java.lang.Long creator) {
        this.creator = creator;
    }

    public java.lang.String getEnable() {
        return enable;
    }

    public void setEnable(java.lang.String enable) {
        this.enable = enable;
    }

    /**
     * The accessors for reporttype, dimtype, startdate and enddate differ in case from their
     * fields. initToDyna writes the field names, so the entity properties follow the fields, not
     * the accessors.
     */
    public java.lang.Long getReportType() {
        return reporttype;
    }

    public void setReportType(java.lang.Long reportType) {
        this.reporttype = reportType;
    }

    public java.util.Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(java.util.Date createTime) {
        this.createTime = createTime;
    }

    public java.lang.String getDimType() {
        return dimtype;
    }

    public void setDimType(java.lang.String dimType) {
        this.dimtype = dimType;
    }

    public java.lang.Long getBodysystem() {
        return bodysystem;
    }

    public void setBodysystem(java.lang.Long bodysystem) {
        this.bodysystem = bodysystem;
    }

    public java.util.Date getModifytime() {
        return modifytime;
    }

    public void setModifytime(java.util.Date modifytime) {
        this.modifytime = modifytime;
    }

    public java.lang.Long getModifier() {
        return modifier;
    }

    public void setModifier(java.lang.Long modifier) {
        this.modifier = modifier;
    }

    public java.util.Date getStartDate() {
        return startdate;
    }

    public void setStartDate(java.util.Date startDate) {
        this.startdate = startDate;
    }

    public java.util.Date getEndDate() {
        return enddate;
    }

    public void setEndDate(java.util.Date endDate) {
        this.enddate = endDate;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public java.lang.Long getSerial() {
        return serial;
    }

    public void setSerial(java.lang.Long serial) {
        this.serial = serial;
    }

    public String getPeriodtype() {
        return periodtype;
    }

    public void setPeriodtype(String periodtype) {
        this.periodtype = periodtype;
    }

    /**
     * Only the root's value reaches the saved records, because initToDyna reads this field on the
     * instance it runs on. validate skips its existence check when this is null.
     */
    public Long getDimension() {
        return dimension;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }



}
