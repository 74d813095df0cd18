// Stand-in for the host platform.
package kd.bos.launcher;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.mq.MessagePublisher;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.EntityStore;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.api.TaskRegistry;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * The steps of a run, for the launcher and for tests: load a run file's context and data into the
 * store, run its one job, and report the result with the rows that changed.
 * <p>
 * Run file: {"data": {"entity": [row, ...]}, "context": {"userId": 1, "orgId": 1, "pages": {pageId: row with "_cache"}},
 * "run": one of {"operation": {"entity", "key", "ids" or "rows", "variables"}}, {"task": {"class", "params"}},
 * {"mq": {"businessType", "content"}}, {"upgrade": {"class", "params"}},
 * {"call": {"class", "method", "args", "view"}}, {"rpc": {"service", "method", "args"}},
 * {"click": {"class", "taskId", "status", "parentPageId", "caption"}}}.
 * In a row, a nested object is a reference (its "_entity" names the entity it points at, its "id"
 * the row), or a multi-language text when it has a "zh_CN" key, and a list of objects an entry.
 */
public final class Runs {

    private static final String VIEW_PAGE_ID = "page";

    private static final String MQ_PUBLISHER = "kd.tmc.fpm.business.mq.TMCMQPublisher";

    private Runs() {
    }

    /**
     * Loads the run file's context and data, runs its job and returns
     * {"result": ..., "changed": {entity: [row, ...]}, "deleted": {entity: [id, ...]}}.
     */
    public static Map<String, Object> execute(JSONObject runFile) throws Exception {
        setContext(runFile.getJSONObject("context"));
        loadData(runFile.getJSONObject("data"));
        Map<String, Map<Object, String>> before = snapshot();
        Object result = run(runFile.getJSONObject("run"));
        Map<String, Object> out = diff(before, snapshot());
        out.put("result", result);
        return out;
    }

    /**
     * Empties the store and the database, as a new start of the host does.
     */
    public static void reset() {
        EntityStore.clear();
        DB.reset();
        PageCache.clearAll();
        CacheFactory.getCommonCacheFactory().clear();
        MessagePublisher.ACKER.getAcked().clear();
        MessagePublisher.ACKER.getDiscarded().clear();
    }

    public static void setContext(JSONObject context) {
        if (context == null) {
            return;
        }
        RequestContext requestContext = RequestContext.get();
        if (context.containsKey("userId")) {
            requestContext.setUserId(context.getLongValue("userId"));
        }
        if (context.containsKey("orgId")) {
            requestContext.setOrgId(context.getLongValue("orgId"));
        }
        // "pages": {pageId: row}: the pages open in the session, e.g. the one that started a task;
        // the row's "_entity" names the form, its "_cache" gives what the page put in its page cache,
        // the rest is its data
        JSONObject pages = context.getJSONObject("pages");
        for (String pageId : pages == null ? List.<String>of() : pages.keySet()) {
            JSONObject cache = (JSONObject) pages.getJSONObject(pageId).remove("_cache");
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(pages.getJSONObject(pageId).getString("_entity"));
            parameter.setPageId(pageId);
            SessionManager.getCurrent().put(new FormView(parameter, toObject(parameter.getFormId(), pages.getJSONObject(pageId))));
            (cache == null ? new JSONObject() : cache).forEach((k, v) -> new PageCache(pageId).put(k, String.valueOf(v)));
        }
    }

    /**
     * Stores the rows of each entity; the rows of a name starting with "t_" go into that database
     * table, for the code's own SQL, before the entities' rows, which are kept in their tables too.
     */
    public static void loadData(JSONObject data) {
        if (data == null) {
            return;
        }
        for (boolean tables : new boolean[]{true, false}) {
            for (String entity : data.keySet()) {
                JSONArray rows = data.getJSONArray(entity);
                String key = tables && entity.startsWith("t_") ? primaryKey(entity) : null;
                for (int i = 0; entity.startsWith("t_") == tables && i < rows.size(); i++) {
                    if (tables) {
                        insertRow(entity, key, rows.getJSONObject(i));
                    } else {
                        EntityStore.save(toObject(entity, rows.getJSONObject(i)));
                    }
                }
            }
        }
    }

    /**
     * @return the primary key column of the table, or null when it has none
     */
    private static String primaryKey(String table) {
        return DB.query(DBRoute.of("tmc"), "select c.column_name from information_schema.table_constraints t"
                + " join information_schema.key_column_usage c on c.constraint_name = t.constraint_name"
                + " where t.constraint_type = 'PRIMARY KEY' and t.table_name = ?", new Object[]{table.toUpperCase()},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * Puts a row into the table: merged on the table's primary key (key) when the row gives it, else inserted.
     */
    private static void insertRow(String table, String key, JSONObject row) {
        String marks = String.join(",", Collections.nCopies(row.size(), "?"));
        String sql = key != null && row.keySet().stream().anyMatch(key::equalsIgnoreCase)
                ? "merge into " + table + " (" + String.join(",", row.keySet()) + ") key(" + key + ") values (" + marks + ")"
                : "insert into " + table + " (" + String.join(",", row.keySet()) + ") values (" + marks + ")";
        DB.execute(DBRoute.of("tmc"), sql, row.values().toArray());
    }

    private static DynamicObject toObject(String entity, JSONObject row) {
        DynamicObject object = EntityStore.newObject(entity);
        fill(object, row);
        return object;
    }

    private static void fill(DynamicObject object, JSONObject row) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object value = e.getValue();
            if ("_entity".equals(e.getKey())) {
                continue;
            }
            if (value instanceof JSONObject && ((JSONObject) value).containsKey(LocaleString.CURRENT)) {
                // a multi-language text, {"zh_CN": text, ...}, as the data layer keeps it
                OrmLocaleValue text = new OrmLocaleValue();
                ((JSONObject) value).forEach((lang, v) -> text.put(lang, String.valueOf(v)));
                object.set(e.getKey(), text);
            } else if (value instanceof JSONObject) {
                JSONObject ref = (JSONObject) value;
                object.set(e.getKey(), toObject(ref.getString("_entity") != null ? ref.getString("_entity") : e.getKey(), ref));
            } else if (value instanceof JSONArray && (((JSONArray) value).isEmpty()
                    || ((JSONArray) value).get(0) instanceof JSONObject)) {
                DynamicObjectCollection entry = object.getDynamicObjectCollection(e.getKey());
                for (Object entryRow : (JSONArray) value) {
                    fill(entry.addNew(), (JSONObject) entryRow);
                }
            } else if (value instanceof Integer) {
                // a whole number is a long, as the host's keys and the long fields of its metadata hold it
                object.set(e.getKey(), ((Integer) value).longValue());
            } else {
                object.set(e.getKey(), value);
            }
        }
    }

    /**
     * @return every stored row as JSON, by entity and id
     */
    public static Map<String, Map<Object, String>> snapshot() {
        Map<String, Map<Object, String>> snapshot = new LinkedHashMap<>();
        for (String entity : EntityStore.entities()) {
            Map<Object, String> rows = new LinkedHashMap<>();
            for (DynamicObject row : EntityStore.find(entity, null)) {
                rows.put(EntityStore.key(row.getPkValue()), JSON.toJSONString(toPlain(row, 0)));
            }
            snapshot.put(entity, rows);
        }
        return snapshot;
    }

    /**
     * @return {"changed": rows added or changed, "deleted": ids removed}, by entity
     */
    public static Map<String, Object> diff(Map<String, Map<Object, String>> before, Map<String, Map<Object, String>> after) {
        Map<String, List<Object>> changed = new LinkedHashMap<>();
        Map<String, List<Object>> deleted = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, String>> entity : after.entrySet()) {
            Map<Object, String> old = before.getOrDefault(entity.getKey(), Map.of());
            for (Map.Entry<Object, String> row : entity.getValue().entrySet()) {
                if (!Objects.equals(old.get(row.getKey()), row.getValue())) {
                    changed.computeIfAbsent(entity.getKey(), k -> new ArrayList<>()).add(JSON.parse(row.getValue()));
                }
            }
        }
        for (Map.Entry<String, Map<Object, String>> entity : before.entrySet()) {
            Map<Object, String> now = after.getOrDefault(entity.getKey(), Map.of());
            entity.getValue().keySet().stream().filter(id -> !now.containsKey(id))
                    .forEach(id -> deleted.computeIfAbsent(entity.getKey(), k -> new ArrayList<>()).add(id));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("changed", changed);
        out.put("deleted", deleted);
        return out;
    }

    /**
     * A row as plain maps and lists: a reference gives its id, an entry its rows.
     */
    public static Object toPlain(Object value, int depth) {
        if (value instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) value;
            if (depth > 0 && row.getDataEntityType().getParent() == null) {
                return row.getPkValue();
            }
            Map<String, Object> map = new LinkedHashMap<>();
            row.getValues().forEach((k, v) -> map.put(k, toPlain(v, depth + 1)));
            return map;
        }
        if (value instanceof DynamicObject[] || value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : value instanceof List ? (List<?>) value : List.of((Object[]) value)) {
                list.add(toPlain(item, depth));
            }
            return list;
        }
        return value;
    }

    /**
     * Runs the one job of a run file's "run" and returns its result.
     */
    public static Object run(JSONObject run) throws Exception {
        if (run.containsKey("operation")) {
            JSONObject op = run.getJSONObject("operation");
            // "rows": new data entities, not yet stored, as a form hands them to a save
            Object[] data = op.containsKey("rows") ? op.getJSONArray("rows").stream()
                    .map(r -> toObject(op.getString("entity"), (JSONObject) r)).toArray() : op.getJSONArray("ids").toArray();
            return operation(op.getString("entity"), op.getString("key"), data, op.getJSONObject("variables"));
        }
        if (run.containsKey("task")) {
            JSONObject task = run.getJSONObject("task");
            Object check = Registrations.newInstance(task.getString("class"));
            if (check instanceof FIDataCheckTask) {
                // a data check, called as the host's data-check run calls it: whether the data passed,
                // and the results the check saved
                int saved = FIDataCheckUtil.getResults().size();
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("passed", ((FIDataCheckTask) check).execute());
                out.put("results", FIDataCheckUtil.getResults().subList(saved, FIDataCheckUtil.getResults().size()));
                return out;
            }
            AbstractTask instance = (AbstractTask) check;
            JSONObject params = task.getJSONObject("params");
            instance.execute(RequestContext.get(), params == null ? new JSONObject() : params);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("progress", instance.getProgress());
            out.put("message", instance.getProgressMessage());
            out.put("customData", instance.getCustomData());
            return out;
        }
        if (run.containsKey("mq")) {
            JSONObject mq = run.getJSONObject("mq");
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("recordId", call(MQ_PUBLISHER, "sendFpmDefaultMsg", new JSONArray(List.of(mq.get("businessType"), mq.get("content")))));
            out.put("acked", MessagePublisher.ACKER.getAcked());
            out.put("discarded", MessagePublisher.ACKER.getDiscarded());
            return out;
        }
        if (run.containsKey("upgrade")) {
            JSONObject upgrade = run.getJSONObject("upgrade");
            return upgrade(upgrade.getString("class"), upgrade.getJSONObject("params"));
        }
        if (run.containsKey("call")) {
            JSONObject call = run.getJSONObject("call");
            return call(call.getString("class"), call.getString("method"), call.getJSONArray("args"), call.getJSONObject("view"));
        }
        if (run.containsKey("rpc")) {
            JSONObject rpc = run.getJSONObject("rpc");
            return call(Registrations.rpcService(rpc.getString("service")), rpc.getString("method"), rpc.getJSONArray("args"));
        }
        if (run.containsKey("click")) {
            return click(run.getJSONObject("click"));
        }
        throw new IllegalArgumentException("Unknown run: " + run.keySet());
    }

    /**
     * A click on a job's entry in the task bar, {"class", "taskId", "status", "parentPageId",
     * "caption"}: the scheduler's record of the task and the job's form info are handed to the
     * job's click handler, then it is clicked. Returns whether the task was cleared, the messages
     * of the main page and whether the handler's progress form is open.
     */
    public static Map<String, Object> click(JSONObject click) {
        TaskInfo task = new TaskInfo();
        task.setId(click.getString("taskId"));
        task.setStatus(click.getString("status"));
        TaskRegistry.put(task);
        JobFormInfo jobFormInfo = new JobFormInfo();
        jobFormInfo.setJobInfo(new JobInfo());
        jobFormInfo.setParentPageId(click.getString("parentPageId"));
        jobFormInfo.setCaption(click.getString("caption"));
        FormShowParameter main = new FormShowParameter();
        FormView mainView = new FormView(main, EntityStore.newObject("main"));
        AbstractTaskClick handler = (AbstractTaskClick) Registrations.newInstance(click.getString("class"));
        handler.initialize(jobFormInfo, task.getId(), mainView);
        ClickEventArgs event = new ClickEventArgs();
        handler.click(event);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("clearTask", event.isClearTask());
        out.put("messages", mainView.getMessages());
        out.put("progressFormOpen", handler.isExistProgressForm());
        return out;
    }

    /**
     * Runs an entity operation on stored rows and returns its success, message, the ids that went
     * through and every error.
     */
    public static Map<String, Object> operation(String entity, String key, Object[] ids, Map<String, Object> variables) {
        OperateOption option = OperateOption.create();
        if (variables != null) {
            variables.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        OperationResult result = OperationServiceHelper.executeOperate(key, entity, ids, option);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", result.isSuccess());
        out.put("message", result.getMessage());
        out.put("successPkIds", result.getSuccessPkIds());
        List<Map<String, Object>> errors = new ArrayList<>();
        result.getAllErrorOrValidateInfo().forEach(e -> {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("pkValue", e.getPkValue());
            error.put("level", e.getLevel().name());
            error.put("message", e.getMessage());
            errors.add(error);
        });
        out.put("errors", errors);
        return out;
    }

    /**
     * A host upgrade service runs its before and after steps; another upgrade service its updateData.
     * A service without a no-argument constructor is made with the one that takes its parameter (an
     * interface), handed the run's "params" as that parameter.
     */
    public static Object upgrade(String className, JSONObject params) throws Exception {
        Object service = Registrations.newInstance(className, params);
        if (service instanceof IUpgradeService) {
            IUpgradeService upgrade = (IUpgradeService) service;
            List<UpgradeResult> results = new ArrayList<>();
            results.add(upgrade.beforeExecuteSqlWithResult(null, null, null, null));
            results.add(upgrade.afterExecuteSqlWithResult(null, null, null, null));
            return results;
        }
        return toPlain(service.getClass().getMethod("updateData").invoke(service), 0);
    }

    /**
     * Calls the public method of that name and argument count, the arguments converted to its
     * parameter types; an instance method is called on a new instance.
     */
    public static Object call(String className, String methodName, JSONArray args) throws Exception {
        return call(className, methodName, args, null);
    }

    /**
     * As {@link #call(String, String, JSONArray)}; a controller's form view answers a call of one of
     * its methods with the value that viewAnswers gives under the method's name.
     */
    public static Object call(String className, String methodName, JSONArray args, JSONObject viewAnswers) throws Exception {
        JSONArray arguments = args == null ? new JSONArray() : args;
        for (Method method : Class.forName(className).getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != arguments.size()) {
                continue;
            }
            Type[] types = method.getGenericParameterTypes();
            Object[] values = new Object[types.length];
            try {
                for (int i = 0; i < types.length; i++) {
                    values[i] = argument(arguments.get(i), types[i]);
                }
            } catch (JSONException e) {
                continue; // an overload whose parameter types the arguments do not fit
            }
            Constructor<?> withView = Modifier.isStatic(method.getModifiers()) ? null : viewConstructor(Class.forName(className));
            if (withView == null) {
                Object target = Modifier.isStatic(method.getModifiers()) ? null : Registrations.newInstance(className);
                return toPlain(method.invoke(target, values), 0);
            }
            List<Map<String, Object>> shown = new ArrayList<>();
            Class<?> viewType = withView.getParameterTypes()[0];
            Object view = Proxy.newProxyInstance(viewType.getClassLoader(), new Class<?>[]{viewType},
                    (proxy, viewMethod, viewArgs) -> viewCall(proxy, viewMethod, viewArgs, shown, viewAnswers));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("return", toPlain(method.invoke(withView.newInstance(view), values), 0));
            out.put("view", shown);
            return out;
        }
        throw new NoSuchMethodException(className + "." + methodName + " with " + arguments.size() + " arguments");
    }

    /**
     * @return the constructor of a controller that takes the form view it works on, or null
     */
    private static Constructor<?> viewConstructor(Class<?> type) {
        for (Constructor<?> constructor : type.getConstructors()) {
            Class<?>[] params = constructor.getParameterTypes();
            if (params.length == 1 && params[0].isInterface() && params[0].getSimpleName().endsWith("View")) {
                return constructor;
            }
        }
        return null;
    }

    /**
     * The form view of a controller, as the host's form bound by its plug-in: page id "page" with its
     * page cache; what else it is told is recorded (method and arguments, as the page shows them)
     * and answered with the run file's value for the method, converted to its return type, else
     * with null.
     */
    private static Object viewCall(Object proxy, Method method, Object[] args, List<Map<String, Object>> shown,
            JSONObject answers) throws Throwable {
        if (method.isDefault()) {
            return InvocationHandler.invokeDefault(proxy, method, args);
        }
        switch (method.getName()) {
            case "getPageId":
                return VIEW_PAGE_ID;
            case "getCache":
                return new PageCache(VIEW_PAGE_ID);
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "view";
            default:
                break;
        }
        List<Object> shownArgs = new ArrayList<>();
        for (Object arg : args == null ? new Object[0] : args) {
            shownArgs.add(shown(arg));
        }
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("method", method.getName());
        call.put("args", shownArgs);
        shown.add(call);
        return answers == null || !answers.containsKey(method.getName()) ? null
                : JSON.parseObject(JSON.toJSONString(answers.get(method.getName())), method.getGenericReturnType());
    }

    /**
     * An argument of a view call as the page shows it: a plain value as it is, a collection item by
     * item, a book as the cells of its sheet, a cell as its place and its values; anything else by
     * its class name.
     */
    private static Object shown(Object arg) {
        if (arg == null || arg instanceof String || arg instanceof Number || arg instanceof Boolean) {
            return arg;
        }
        if (arg instanceof Collection) {
            return ((Collection<?>) arg).stream().map(Runs::shown).collect(Collectors.toList());
        }
        if (arg instanceof Book) {
            return Map.of("sheet", shown(((Book) arg).getSheet().getCellList()));
        }
        if (arg instanceof Cell) {
            Cell cell = (Cell) arg;
            Map<String, Object> shown = new LinkedHashMap<>();
            shown.put("row", cell.getRow());
            shown.put("col", cell.getCol());
            shown.put("value", cell.getValue());
            shown.put("displayValue", cell.getDisplayValue());
            return shown;
        }
        return arg.getClass().getSimpleName();
    }

    /**
     * An argument of a call: a data entity (or an array of them) is built as a row of the run file,
     * its "_entity" naming the entity; any other value is converted by JSON (an object may name its
     * class with "@type", as a host call parameter of type Object needs).
     */
    private static Object argument(Object value, Type type) throws ClassNotFoundException {
        if (type == DynamicObject.class && value instanceof JSONObject) {
            return toObject(((JSONObject) value).getString("_entity"), (JSONObject) value);
        }
        if (type == DynamicObject[].class && value instanceof JSONArray) {
            return ((JSONArray) value).stream().map(row -> toObject(((JSONObject) row).getString("_entity"), (JSONObject) row)).toArray(DynamicObject[]::new);
        }
        if (value instanceof String && (type == Class.class || type instanceof ParameterizedType
                && ((ParameterizedType) type).getRawType() == Class.class)) {
            // a class parameter, e.g. the interface a service is looked up by, given by its name
            return Class.forName((String) value);
        }
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("@type")) {
            JSONObject object = new JSONObject((JSONObject) value);
            Class<?> declared = Class.forName((String) object.remove("@type"));
            return JSON.parseObject(JSON.toJSONString(object), declared);
        }
        return JSON.parseObject(JSON.toJSONString(value), type);
    }
}
