/*
 * Holds one account row's input setting in a report template and turns it into a Formula. The
 * Formula's left side is the row's account member id, and its right side is a deque of operands
 * and plus/minus symbols. Summary rows add up their direct children in list order. Formula rows
 * parse the stored text after removeBrackets has flattened any parentheses. The children list and
 * the isLeaf flag form a tree that both the summary path and getAllChildSetting read, so that list
 * should be filled before either is called.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.message.service.pa.util.StringUtil;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;

import org.apache.commons.collections.CollectionUtils;

public class TemplateAccountSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 设置id
     */
    private long id;

    /**
     * 科目id
     */
    private Long accountMemId;

    /**
     * 设置类型
     */
    private ReportInputType inputType;

    /**
     * 公式
     */
    private String formula;

    /**
     * 子模板id
     */
    private Long childTemplateId;

    /**
     * When true, getChildMember lists this node but does not visit its children, even if a
     * children list is set.
     */
    private boolean isLeaf;

    private boolean hideInReport;

    /**
     * Direct child settings in display order; a summary row adds their account ids in this order,
     * and a null or empty list means a summary row yields no formula.
     */
    private List<TemplateAccountSetting> children;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getAccountMemId() {
        return accountMemId;
    }

    public void setAccountMemId(Long accountMemId) {
        this.accountMemId = accountMemId;
    }

    public ReportInputType getInputType() {
        return inputType;
    }

    public void setInputType(ReportInputType inputType) {
        this.inputType = inputType;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public Long getChildTemplateId() {
        return childTemplateId;
    }

    public void setChildTemplateId(Long childTemplateId) {
        this.childTemplateId = childTemplateId;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    public boolean isHideInReport() {
        return hideInReport;
    }

    public void setHideInReport(boolean hideInReport) {
        this.hideInReport = hideInReport;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public List<TemplateAccountSetting> getChildren() {
        return children;
    }

    public void setChildren(List<TemplateAccountSetting> children) {
        this.children = children;
    }

    /**
     * 构建计算公式对象
     * @return 计算公式对象
     */
    public Formula buildFormulaInfo() {

        // 非汇总、非公式类型的科目模板设置不构建公式对象
        if (inputType != ReportInputType.SUMMARY && inputType != ReportInputType.FORMULA) {
            // Every other input type, including a null inputType, gets no formula.
            return null;
        }
        Formula resultFormula = new Formula();

        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        // The account member id must be set, since toString is called on it directly; the row's
        // own id becomes the target that the right side is assigned to.
        leftOperationVal.setName(getAccountMemId().toString());
        resultFormula.setLeftVal(leftOperationVal);

        // Operands and symbols alternate in this deque in reading order, for example 11, +, 12, +,
        // 13.
        Deque<IFormulaOperator> operator = new LinkedList<>();

        if (inputType == ReportInputType.SUMMARY) {

            // 没有下级科目时不构建公式对象
            List<TemplateAccountSetting> children = getChildren();
            if (CollectionUtils.isEmpty(children)) {
                return null;
            }
            for (int i = 0; i < children.size(); i++) {
                TemplateAccountSetting childAcctSetting = children.get(i);
                FormulaOperationVal rightVal = new FormulaOperationVal();
                rightVal.setName(childAcctSetting.getAccountMemId().toString());
                operator.add(rightVal);
                // A plus goes only between operands, so three children with ids 11, 12 and 13 give
                // 11 + 12 + 13 with no trailing symbol.
                if (i < getChildren().size() - 1) {
                    FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS);
                    operator.add(addSymbol);
                }
            }
        } else {

            // Brackets are removed before splitting, with the signs inside a subtracted group
            // flipped, so only a flat left-to-right chain of plus and minus remains.
            String targetFormulaStr = removeBrackets(formula);
            String regEx ="\\+|\\-"; // 按加号、减号分割
            Pattern p = Pattern.compile(regEx); // 编译分割字符
            Matcher m = p.matcher(targetFormulaStr);  // 用于依次查找运算符

            // 使用Pattern.split()方法把字符串按照指定的分割规则进行分割，返回分割后的字符数组。
            String[] accountIdArr = p.split(targetFormulaStr);
            // The split drops the operators and the matcher recovers them in the same
            // left-to-right order, so symbol i is the one that follows piece i.
            List<String> symbolArr = new ArrayList<>(accountIdArr.length - 1);
            if (accountIdArr.length > 0){
                // 依次取出运算符，最多取与分割结果同样多个
                for (int count = 0; count < accountIdArr.length; count++) {
                    // Each find returns the next plus or minus after the previous match; once none
                    // remain, the loop stops adding symbols.
                    if (m.find()) {
                        symbolArr.add(m.group());
                    }
                }
            }

            for (int i = 0; i < accountIdArr.length; i++) {
                String accountId = accountIdArr[i];
                // The square brackets around each id are stripped, so "[12]" becomes the operand
                // 12.
                String replace = accountId.replace("[", "").replace("]", "");
                // An empty piece adds neither an operand nor the symbol at its index.
                if (StringUtil.isEmpty(replace)) {
                    continue;
                }
                FormulaOperationVal rightVal = new FormulaOperationVal();
                rightVal.setName(replace);
                operator.add(rightVal);
                // Trace of "[1]-[2]-[3]": the pieces 1, 2, 3 and the symbols -, - give 1, -, 2, -,
                // 3, and the last operand gets no symbol because i has reached symbolArr.size().
                if (i < symbolArr.size()) {
                    FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.getBySymbol(symbolArr.get(i)));
                    operator.add(addSymbol);
                }
            }
        }
        resultFormula.setOperator(operator);
        return resultFormula;
    }

    /**
     * Removes the brackets of a plus/minus formula, flipping the signs inside a subtracted group,
     * so "[1]-([2]+[3])" becomes "[1]-[2]-[3]".
     */
    public static String removeBrackets(String expr) {
        StringBuilder sb = new StringBuilder();
        // Each open bracket saves the sign state outside it, so the matching close bracket can
        // restore that state.
        Deque<Boolean> negStack = new LinkedList<>();
        boolean neg = false;
        char lastSign = '+';
        for (char c : expr.toCharArray()) {
            if (c == '(') {
                negStack.push(neg);
                // A group is negated when a minus precedes it, and two negations cancel:
                // "-([1]-([2]))" becomes "-[1]+[2]", because the inner group flips back to
                // positive.
                neg = neg ^ (lastSign == '-');
                // Resetting to plus means a bracket opened right after another one, as in
                // "(([1]))", does not flip the sign a second time.
                lastSign = '+';
            } else if (c == ')') {
                // A close bracket with nothing saved resets to the unnegated state instead of
                // throwing.
                neg = !negStack.isEmpty() && negStack.pop();
            } else if (c == '+' || c == '-') {
                lastSign = c;
                // Inside a negated group plus becomes minus and minus becomes plus, while lastSign
                // keeps the sign as written, so a nested bracket sees the original one.
                sb.append(neg ? (c == '+' ? '-' : '+') : c);
            } else {
                sb.append(c);
            }
        }
        // Brackets are never copied into the result, so the output is a flat chain of ids and
        // signs.
        return sb.toString();
    }


    /**
     * Collects every descendant in depth-first pre-order, each node before its children and before
     * later siblings, and leaves out this setting itself.
     */
    public List<TemplateAccountSetting> getAllChildSetting() {
        List<TemplateAccountSetting> allMemberList = new ArrayList<>();
        getChildMember(this, allMemberList);
        return allMemberList;
    }

    private void getChildMember(TemplateAccountSetting member, List<TemplateAccountSetting> outMemberList) {
        // The identity check keeps the starting node out of the result while its children are
        // still walked.
        if (member != this) {
            outMemberList.add(member);
        }
        if (member.isLeaf) {
            return;
        }
        // A null children list ends the descent the same way a leaf does.
        if ( member.getChildren() != null) {
            final List<TemplateAccountSetting> children = member.getChildren();
            for (final TemplateAccountSetting child : children) {
                getChildMember(child, outMemberList);
            }
        }
    }
}
