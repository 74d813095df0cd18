package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

class SystemBackupsTaskTest {

    private static final String RUN = """
            {"context":{"pages":{"p1":{"_entity":"fpm_bodysysmanage"}}},
             "data":{"fpm_bodysysmanage":[{"id":10000000005,"name":"Group plan"},{"id":10000000006,"name":"%s"}]},
             "run":{"task":{"class":"kd.tmc.fpm.business.task.SystemBackupsTask","params":{"pageId":"p1","systemId":%d}}}}
            """;

    @Test
    void backsUpASystem() {
        JSONObject data = JobRun.run(RUN.formatted("Trial", 10000000005L)).getJSONObject("result").getJSONObject("customData");
        assertEquals(true, data.get("success"));
    }

    @Test
    void refusesASystemWhoseNameIsAtTheLengthLimit() {
        String name = "N".repeat(50);
        JSONObject data = JobRun.run(RUN.formatted(name, 10000000006L)).getJSONObject("result").getJSONObject("customData");
        assertEquals(false, data.get("success"));
        assertEquals(List.of("体系名称“" + name + "”已达到规定长度，备份后将不符合规定长度，无法备份。"), data.getJSONArray("errorMessage"));
    }
}
