/*
 * Builds the status bar content from a list of area objects and sends it to the spreadsheet in one
 * invoker call. command() asks getShowStatusBarAreaInfoParams for one parameter map per area, in
 * list order. generateParam fills each map with the area's key and text, plus a nested style map.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.vo.StatusBarAreaVO;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.command.SpreadProperties;

public class ShowStatusBarInfoCmdChain extends AbsSpreadCommand {
    /**
     * 状态栏显示的各个区域
     */
    private List<StatusBarAreaVO> statusBarAreaLst;

    public ShowStatusBarInfoCmdChain(SpreadCommandInvoker targetInvoker, List<StatusBarAreaVO> statusBarAreaLst) {
        super(targetInvoker);
        this.statusBarAreaLst = statusBarAreaLst;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        List<Map<String,Object>> showStatusBarAreaInfoParams=getShowStatusBarAreaInfoParams();
        // The helper returns null for a null or empty area list, so nothing is sent in that case.
        if(EmptyUtil.isNoEmpty(showStatusBarAreaInfoParams)){
            invoker.setStatusBarText(showStatusBarAreaInfoParams);
        }
    }

    /**
     * description: 获取状态栏各区域显示内容的参数
     */
    private List<Map<String,Object>> getShowStatusBarAreaInfoParams(){
        if(this.statusBarAreaLst == null || this.statusBarAreaLst.isEmpty()){
            return null;
        }
        // The output keeps the input order with one map per area, so the n-th map describes the
        // n-th area.
        List<Map<String, Object>> areaList = new ArrayList<>(this.statusBarAreaLst.size());
        for (StatusBarAreaVO statusBarAreaVO : this.statusBarAreaLst) {
            areaList.add(generateParam(statusBarAreaVO));
        }
        return areaList;
    }

    /**
     * description: 获取状态栏显示的单个区域
     */
    private Map<String, Object> generateParam(StatusBarAreaVO statusBarAreaVO) {
        // LinkedHashMap keeps the keys in insertion order: key first, then text, then the style
        // map.
        Map<String,Object> area = new LinkedHashMap<>();
        area.put(SpreadProperties.SetDisplayContentMethod.key.k(), statusBarAreaVO.getK());
        area.put(SpreadProperties.SetDisplayContentMethod.TEXT.k(), statusBarAreaVO.getText());
        // The w, fc and gr values sit in their own map, nested under the s key rather than beside
        // key and text.
        Map<String, Object> areaStyle = new LinkedHashMap<>();
        areaStyle.put(SpreadProperties.SetDisplayContentMethod.w.k(), statusBarAreaVO.getW());
        areaStyle.put(SpreadProperties.SetDisplayContentMethod.fc.k(), statusBarAreaVO.getFc());
        areaStyle.put(SpreadProperties.SetDisplayContentMethod.gr.k(), statusBarAreaVO.getGr());
        area.put(SpreadProperties.SetDisplayContentMethod.s.k(),areaStyle);
        return area;
    }
}
