package kd.tmc.fpm.business.mvc.service.control.factory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.tmc.fpm.business.domain.model.upgrade.DataResetConfig;
import kd.tmc.fpm.business.service.rpc.param.IParam;

/**
 * Gives the parser that turns the parameter of an upgrade service into its configuration.
 */
public final class UpgradeConfigParserFactory {

    /**
     * Parses the configuration of an upgrade service from its parameter.
     */
    @FunctionalInterface
    public interface UpgradeConfigParser {

        Object parse(IParam param);
    }

    /**
     * The data reset configuration is read from the parameter's properties of the same names;
     * the configuration has no setters for most of them, so its fields are filled directly.
     */
    private static final UpgradeConfigParser DATA_RESET_CONFIG_PARSER = param ->
            JSON.parseObject(JSON.toJSONString(param), DataResetConfig.class, Feature.SupportNonPublicField);

    /**
     * Holds only statics; not meant to be instantiated.
     */
    private UpgradeConfigParserFactory() {
    }

    /**
     * The parser of the given parameter; the upgrade parameters all carry a data reset
     * configuration.
     */
    public static UpgradeConfigParser getConfigParser(IParam param) {
        // The param is not looked at: every parameter gets the same shared data reset parser,
        // which keeps no state between calls.
        return DATA_RESET_CONFIG_PARSER;
    }
}
