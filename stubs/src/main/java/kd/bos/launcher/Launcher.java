// Stand-in for the host platform.
package kd.bos.launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * Runs one job as the host would: {@code mvn -q compile exec:java -Dexec.args=run.json}. Prints
 * the result and the rows that changed, as JSON (the run file's format: see {@link Runs}). Several
 * run files run one after another on the same host, as the successive requests of one page do.
 */
public class Launcher {

    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            String runFile = new String(Files.readAllBytes(Path.of(arg)), StandardCharsets.UTF_8);
            Object out = Runs.execute(JSON.parseObject(runFile));
            System.out.println(JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
        }
    }
}
