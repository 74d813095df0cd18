/*
 * Turns formula text and lists of IDs into Formula objects: a left operand naming the target cell
 * or account, plus a deque of operand and symbol tokens in reading order. The text parsers split
 * the text on plus and minus and collect the matched operators in order. The deque builders then
 * emit each piece followed by the operator that came after it, so values and symbols alternate.
 * Summary inputs become a chain of PLUS tokens through generateFormula, while formula inputs are
 * parsed from their text. completeSettingFormulaBySystem chooses between these paths from a
 * template setting and falls back to parseSubject for the account member itself.
 */
package kd.tmc.fpm.business.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;
import kd.tmc.fpm.common.utils.NumberUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 公式工具
 */
public class FormulaHelper {

    private static final Log LOGGER = LogFactory.getLog(FormulaHelper.class);

    /**
     * Parses one spreadsheet formula for the cell leftCalcVal. SUM( is reduced to a plain
     * parenthesis so the sum becomes a bracketed group. For example, "SUM(A+B)" becomes "(A+B)",
     * which splits into "(A" and "B)" and yields the tokens (, A, +, B, ). A piece holding
     * parentheses adds one bracket token of each kind, however many it contains.
     */
    public static Formula getFormula(String excelFormula, ReportData leftCalcVal) {
        Formula formula = new Formula();
        // 左侧操作数
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(leftCalcVal.getId().toString());
        formula.setLeftVal(leftOperationVal);

        // 操作列表
        Deque<IFormulaOperator> operator = new LinkedList<>();

        // 去除公式SUM(
        excelFormula = excelFormula.replaceAll("SUM\\(", "\\(");

        String regEx = "[+\\-]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(excelFormula);
        // split drops trailing empty pieces, so there can be fewer pieces than operators plus one.
        // The find loop runs at most once per piece and keeps the operators in the order they
        // appear.
        String[] excelPostArr = p.split(excelFormula);
        List<String> symbolArr = new ArrayList<>(excelPostArr.length - 1);
        //分割
        for (int count = 0; count < excelPostArr.length; count++) {
            if (m.find()) {
                symbolArr.add(m.group());
            }
        }

        for (int i = 0; i < excelPostArr.length; i++) {
            String excelPost = excelPostArr[i];
            // excel公式中的[111111]是无用数据，没有意义
            if (excelPost.matches("^(\\[)[0-9]+(])$")) {
                LOGGER.warn("ReportService getFormula warn, 当前公式科目ID未替换为有效数据，科目ID:{}", excelPost);
                continue;
            }
            if (excelPost.contains("(")) {
                FormulaOperatorSymbol bracketLeft = new FormulaOperatorSymbol(FormulaSymbolEnum.BRACKET_LEFT);
                operator.add(bracketLeft);
            }

            // 公式值
            String replaceId = excelPost.replaceAll("\\(", "").replaceAll("\\)", "");
            FormulaOperationVal rightVal = new FormulaOperationVal();
            // A piece left empty, as when "-A" splits into "" and "A", becomes the operand named
            // -1, giving the tokens -1, -, A.
            if (StringUtils.isEmpty(replaceId)) {
                rightVal.setName("-1");
            } else {
                rightVal.setName(replaceId);
            }
            operator.add(rightVal);

            if (excelPost.contains(")")) {
                FormulaOperatorSymbol bracketRight = new FormulaOperatorSymbol(FormulaSymbolEnum.BRACKET_RIGHT);
                operator.add(bracketRight);
            }
            // Symbol i is the operator that followed piece i in the text, so it goes after that
            // piece's value and its closing bracket.
            if (i < symbolArr.size()) {
                FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.getBySymbol(symbolArr.get(i)));
                operator.add(addSymbol);
            }
        }
        formula.setOperator(operator);
        return formula;
    }


    /**
     * Parses several formula strings for one cell into a single token deque. Here every SUM( and
     * every closing parenthesis is deleted and no bracket tokens are produced, so grouping is not
     * kept. "SUM(A+B)" gives A, +, B. The tokens of each string are appended in list order after
     * those of the previous string.
     */
    public static Formula getFormula(List<String> excelFormulaList, ReportData leftCalcVal) {
        Formula formula = new Formula();
        // 左侧操作数
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(leftCalcVal.getId().toString());
        formula.setLeftVal(leftOperationVal);

        // 操作列表
        Deque<IFormulaOperator> operator = new LinkedList<>();
        for (String excelFormula : excelFormulaList) {
            // 去除公式SUM(
            excelFormula = excelFormula.replaceAll("SUM\\(", "");
            excelFormula = excelFormula.replaceAll("\\)", "");

            String regEx = "[+\\-]";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(excelFormula);
            String[] excelPostArr = p.split(excelFormula);
            List<String> symbolArr = new ArrayList<>(excelPostArr.length - 1);
            //分割
            for (int count = 0; count < excelPostArr.length; count++) {
                if (m.find()) {
                    symbolArr.add(m.group());
                }
            }

            for (int i = 0; i < excelPostArr.length; i++) {
                String excelPost = excelPostArr[i];
                // excel公式中的[111111]是无用数据，没有意义
                if (excelPost.matches("^(\\[)[0-9]+(])$")) {
                    LOGGER.warn("ReportService getFormula warn, 当前公式科目ID未替换为有效数据，科目ID:{}", excelPost);
                    continue;
                }

                //报表单元格
                FormulaOperationVal rightVal = new FormulaOperationVal();
                // Unlike the single-string version, the piece is used as the name unchanged, so an
                // empty piece stays empty rather than becoming -1.
                rightVal.setName(excelPost);
                operator.add(rightVal);

                if (i < symbolArr.size()) {
                    FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.getBySymbol(symbolArr.get(i)));
                    operator.add(addSymbol);
                }
            }
        }
        formula.setOperator(operator);
        return formula;
    }

    /**
     * 科目汇总和公式录入公式解析
     */
    public static Formula parseSubject(AccountMember currentMember) {
        Formula resultFormula = new Formula();
        ReportInputType inputType = currentMember.getInputType();
        // A summary member sums only its descendants at the deepest level found. For example,
        // descendants at levels 2, 3 and 3 give a sum of the two level-3 members, with the member
        // itself as the left operand. With no descendants the result is null.
        if (ReportInputType.SUMMARY == inputType) {
            List<DimMember> allChildMember = currentMember.getAllChildMember();
            if (CollectionUtils.isEmpty(allChildMember)) {
                return null;
            }
            // 构建科目叶子节点汇总公式
            Integer maxLevel = allChildMember.stream().map(DimMember::getLevel).max(Comparator.comparingInt(i -> i)).orElse(1);
            // 获取叶子节点
            List<String> childMemberIds = allChildMember.stream().filter(item -> NumberUtils.equals(maxLevel, item.getLevel())).map(item -> item.getId().toString()).collect(Collectors.toList());
            resultFormula = FormulaHelper.generateFormula(currentMember.getId().toString(), childMemberIds);

        } else if (ReportInputType.FORMULA == inputType) {
            // A formula member has its stored formula text parsed. Any other input type falls
            // through, and the new Formula is returned without a left operand or tokens being set.
            resultFormula = FormulaHelper.parseSubjectFormula(currentMember.getId().toString(), currentMember.getFormula());
        }
        return resultFormula;
    }

    /**
     * 科目公式录入公式解析
     *
     * @param leftVal 左操作数
     * @param formula 公式
     */
    public static Formula parseSubjectFormula(String leftVal, String formula) {
        Formula resultFormula = new Formula();
        // 左侧操作数
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(leftVal);
        resultFormula.setLeftVal(leftOperationVal);

        // 操作列表
        Deque<IFormulaOperator> operator = new LinkedList<>();
        // 去括号
        String targetFormulaStr = TemplateAccountSetting.removeBrackets(formula);
        // Square brackets are left for the per-piece step below. If the text after bracket removal
        // is "[101]+[102]-[103]", it splits into three pieces with operators + and -, and yields
        // the tokens 101, +, 102, -, 103.
        String regEx = "[+\\-]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(targetFormulaStr);
        String[] accountIdArr = p.split(targetFormulaStr);
        List<String> symbolArr = new ArrayList<>(accountIdArr.length - 1);
        //分割
        for (int count = 0; count < accountIdArr.length; count++) {
            if (m.find()) {
                symbolArr.add(m.group());
            }
        }
        for (int i = 0; i < accountIdArr.length; i++) {
            String accountId = accountIdArr[i];
            // 公式值
            FormulaOperationVal rightVal = new FormulaOperationVal();
            rightVal.setName(accountId.replace("[", "").replace("]", ""));
            operator.add(rightVal);
            if (i < symbolArr.size()) {
                FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.getBySymbol(symbolArr.get(i)));
                operator.add(addSymbol);
            }
        }
        resultFormula.setOperator(operator);
        return resultFormula;
    }

    /**
     * Builds a plain sum of the given report data cells, by ID, into leftCalcVal through
     * generateFormula.
     */
    public static Formula getFormula(ReportData leftCalcVal, List<ReportData> dataValList) {
        // 获取所有数据ID
        List<String> rightValList = dataValList.stream().map(ReportData::getId)
                .map(Object::toString)
                .collect(Collectors.toList());
        return generateFormula(leftCalcVal.getId().toString(), rightValList);
    }

    /**
     * Builds leftVal as the sum of the names in rightValList. Each non-null name is followed by a
     * PLUS, so ["a", null, "b"] gives a, +, b once the last PLUS is removed. An empty or all-null
     * list gives an empty deque.
     */
    public static Formula generateFormula(String leftVal, List<String> rightValList) {
        Formula formula = new Formula();

        // 左侧操作数
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(leftVal);
        formula.setLeftVal(leftOperationVal);

        // 操作列表
        Deque<IFormulaOperator> operator = new LinkedList<>();
        // 组装公式
        for (String rightVal : rightValList) {
            if (rightVal == null) {
                continue;
            }
            // 公式值
            FormulaOperationVal rightFormula = new FormulaOperationVal();
            rightFormula.setName(rightVal);
            operator.add(rightFormula);

            // 添加一个加号
            FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS);
            operator.add(addSymbol);
        }
        // 移除最后一个加号
        if (CollectionUtils.isNotEmpty(operator)) {
            // Needed because the loop ends every operand with PLUS; without this step the deque
            // would end in a dangling operator.
            operator.removeLast();
        }

        // 添加到Formula
        formula.setOperator(operator);
        return formula;
    }

    /**
     * 根据公式生成map,key为公式项，value为加减符号
     */
    public static Map<String, FormulaSymbolEnum> getMapByFormula( String formula) {
        // Each term maps to the sign in front of it, so "[A]-[B]+[C]" gives A to PLUS, B to MINUS
        // and C to PLUS. A repeated term keeps the sign of its last occurrence, and the map keeps
        // no term order.
        Map<String, FormulaSymbolEnum> formulaMap = new HashMap<>(8);
        // 去括号
        String targetFormulaStr = formula.replaceAll("\\(", "").replaceAll("\\)", "");
        String regEx = "[+\\-]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(targetFormulaStr);
        String[] accountIdArr = p.split(targetFormulaStr);
        Map<Integer,String> symbolMap = new HashMap<>(accountIdArr.length);
        //分割
        int count = 1;
        // Key 1 is seeded with plus but is overwritten by the first matched operator whenever the
        // text has one. Index 0, the first term, has no operator before it and takes the PLUS
        // default at lookup.
        symbolMap.put(count,FormulaSymbolEnum.PLUS.getSymbol());
        for (; count < accountIdArr.length; count++) {
            if (m.find()) {
                // Operator number count sits between piece count-1 and piece count. Storing it
                // under count therefore makes symbolMap hold the sign in front of each piece.
                symbolMap.put(count,m.group());
            }
        }
        for (int i = 0; i < accountIdArr.length; i++) {
            String accountId = accountIdArr[i];
            String symbol = symbolMap.getOrDefault(i, FormulaSymbolEnum.PLUS.getSymbol());
            formulaMap.put(accountId.replace("[", "").replace("]", ""),FormulaSymbolEnum.getBySymbol(symbol));
        }
        return formulaMap;
    }

    /**
     * 由系统来整理设置中的科目汇总公式
     *
     * @param setting   科目录入设置
     * @param subjectDim 所有科目，用于获取其子科目
     */
    public static Formula completeSettingFormulaBySystem(TemplateAccountSetting setting,Dimension subjectDim) {
        // Only members whose input type is SUMMARY or FORMULA may fall back to parseSubject below.
        // Each member of the dimension is cast to AccountMember here.
        Set<Long> needFormulaSubjectIdSet = subjectDim.getAllDimMemberList().stream()
                .filter(item -> {
                    ReportInputType inputType = ((AccountMember) item).getInputType();
                    return ReportInputType.SUMMARY == inputType || ReportInputType.FORMULA == inputType;
                }).map(DimMember::getId).collect(Collectors.toSet());
        Formula resultFormula = new Formula();
        // 左侧操作数
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(setting.getAccountMemId().toString());
        resultFormula.setLeftVal(leftOperationVal);
        // 操作列表
        Deque<IFormulaOperator> operator = new LinkedList<>();

        // 构造配置的公式
        ReportInputType inputType = setting.getInputType();
        // A summary setting with child settings sums the children's account members directly, in
        // list order, rather than the member's own deepest-level accounts.
        if (inputType == ReportInputType.SUMMARY) { // 科目汇总
            // 设置的所有子节点
            List<TemplateAccountSetting> children = setting.getChildren();
            if (CollectionUtils.isEmpty(children)) { // 没有子设置，则按科目本身构建公式
                // Without child settings, the member's own definition is used, but only when the
                // member is itself a summary or formula member; otherwise null is returned.
                // Because of this check, parseSubject yields either null, for a summary member
                // without descendants, or a formula whose left operand is this same account ID.
                if (!needFormulaSubjectIdSet.contains(setting.getAccountMemId())) {
                    return null;
                }
                // 找到该节点的所有叶子节点
                AccountMember currentMember = subjectDim.getDimMemberById(setting.getAccountMemId(),AccountMember.class);
                return parseSubject(currentMember);
            }
            for (int i = 0; i < children.size(); i++) {
                TemplateAccountSetting childAcctSetting = children.get(i);
                // 公式值
                FormulaOperationVal rightVal = new FormulaOperationVal();
                rightVal.setName(childAcctSetting.getAccountMemId().toString());
                operator.add(rightVal);
                // 添加一个加号
                if (i < setting.getChildren().size() - 1) {
                    FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS);
                    operator.add(addSymbol);
                }
            }
            resultFormula.setOperator(operator);
        } else if (inputType == ReportInputType.FORMULA) { // 公式录入
            String formula = setting.getFormula();
            // Empty formula text falls back the same way as a summary setting without children.
            if (StringUtils.isEmpty(formula)) { // 该设置没有公式，则按科目本身构建公式
                if (!needFormulaSubjectIdSet.contains(setting.getAccountMemId())) {
                    return null;
                }
                // 找到该节点的所有叶子节点
                AccountMember currentMember = subjectDim.getDimMemberById(setting.getAccountMemId(),AccountMember.class);
                return parseSubject(currentMember);
            }

            // 科目录入
            // 去括号
            String targetFormulaStr = TemplateAccountSetting.removeBrackets(formula);
            // Matches the same two signs as the other parsers. Parsing then proceeds as in
            // parseSubjectFormula, with this setting's account as the left operand.
            String regEx = "\\+|\\-";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(targetFormulaStr);
            String[] accountIdArr = p.split(targetFormulaStr);
            List<String> symbolArr = new ArrayList<>(accountIdArr.length - 1);
            //分割
            for (int count = 0; count < accountIdArr.length; count++) {
                if (m.find()) {
                    symbolArr.add(m.group());
                }
            }
            for (int i = 0; i < accountIdArr.length; i++) {
                String accountId = accountIdArr[i];
                // 公式值
                FormulaOperationVal rightVal = new FormulaOperationVal();
                rightVal.setName(accountId.replace("[", "").replace("]", ""));
                operator.add(rightVal);
                if (i < symbolArr.size()) {
                    FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.getBySymbol(symbolArr.get(i)));
                    operator.add(addSymbol);
                }
            }
            resultFormula.setOperator(operator);
        } else  {
            // Settings of any other input type always take the member's own definition, or return
            // null when the member is neither a summary nor a formula member.
            if (!needFormulaSubjectIdSet.contains(setting.getAccountMemId())) {
                return null;
            }
            // 找到该节点的所有叶子节点
            AccountMember currentMember = subjectDim.getDimMemberById(setting.getAccountMemId(),AccountMember.class);
            resultFormula = parseSubject(currentMember);
        }
        return resultFormula;
    }
}
