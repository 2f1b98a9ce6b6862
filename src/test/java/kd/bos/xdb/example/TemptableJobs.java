package kd.bos.xdb.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.xdb.endpoint.EndPointValueChangeService;
import kd.bos.xdb.endpoint.EndPointValueNotifier;
import kd.bos.xdb.temptable.facade.TemptableFacade;
import kd.bos.xdb.temptable.facade.TemptableFacadeContext;
import kd.bos.xdb.temptable.facade.TemptableFacadeContexts;
import kd.bos.xdb.temptable.facade.TemptableFacades;
import kd.bos.xdb.temptable.facade.TemptableType;

/**
 * The example's jobs: temp-table facades and the end-point service.
 */
public final class TemptableJobs {

    private TemptableJobs() {
    }

    public static void run() throws Exception {
        ExampleSetup.call(() -> {
            XDBExample.createTables();
            XDBExample.insertRows();
            System.out.println("facade query: " + facadeQuery(Arrays.asList(1L, 3L, 4L)));
            System.out.println("temp tables left: " + ExampleSetup.call(TemptableJobs::tempTables));
            return null;
        });
        System.out.println("end-point listener got: " + endPointChange("xdb.example.endpoint", "v1"));
    }

    /**
     * Queries the orders whose ids are held in a temp-table facade, then closes the facade.
     */
    public static List<List<Object>> facadeQuery(List<Object> ids) throws Exception {
        try (TemptableFacadeContext context = TemptableFacadeContexts.create("example");
                TemptableFacade facade = TemptableFacades.create(TemptableType.PK_LONG)) {
            facade.insert(new ArrayList<>(ids));
            context.add(facade);
            return XDBExample.rows("select fid, fbillno from t_order where fid in (select fid from "
                    + facade.getName() + ") order by fid");
        }
    }

    /**
     * The physical temp tables left on the main route.
     */
    public static List<String> tempTables() throws Exception {
        List<String> names = new ArrayList<>();
        for (List<Object> row : XDBExample.rows("select table_name from information_schema.tables "
                + "where table_schema = database() and table_name like 'tmp_xdb_%'")) {
            names.add(String.valueOf(row.get(0)));
        }
        return names;
    }

    /**
     * Observes a key, fires a change through the end-point notifier and returns what the listener got.
     */
    public static List<Object> endPointChange(String key, String value) {
        List<Object> got = new ArrayList<>();
        EndPointValueChangeService.observeChange(key, (k, v) -> got.add(k + "=" + v));
        EndPointValueNotifier.endPointFireChange(key, value);
        return got;
    }
}
