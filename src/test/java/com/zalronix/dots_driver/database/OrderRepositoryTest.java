/*
 * Fills OrderRepository with orders parsed from short lenient JSON and checks the lists its
 * queries return: in-vehicle and refused orders by status, lookup by barcode or reference, and
 * ongoing work grouped by type and job. Each test builds a new repository over the application
 * context. tearDown clears OpenHelperManager's static helper so the next test does not get the
 * cached helper of the one before.
 */
package com.zalronix.dots_driver.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;


import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;
import com.zalronix.dots_driver.enums.OrderType;
import com.zalronix.dots_driver.models.OnGoingOrders;
import com.zalronix.dots_driver.models.OrderModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The order queries that the screens rest on, run on Robolectric's real SQLite.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderRepositoryTest {
    private OrderRepository repository;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        repository = new OrderRepository(context);
    }

    @After
    public void tearDown() {
        OpenHelperManager.setHelper(null);
    }

    /**
     * Parses the lenient JSON (unquoted keys and values) into an OrderModel and stores it as a new
     * row.
     */
    private void store(String json) {
        repository.create(new Gson().fromJson(json, OrderModel.class));
    }

    /**
     * Sorts the ids so the assertions do not depend on the order in which a query returns rows.
     */
    private static List<Integer> ids(List<OrderModel> orders) {
        List<Integer> ids = new ArrayList<>();
        for (OrderModel order : orders)
            ids.add(order.getId());
        ids.sort(null);
        return ids;
    }

    @Test
    public void inVehicleAndRefusedOrdersFollowTheirStatuses() {
        String[] statuses = {"ASSIGNED", "LOADED", "OUT_FOR_DELIVERY", "DRIVING_TO_CUSTOMER", "ARRIVED",
                "NOT_DELIVERED", "DELIVERED", "REFUSED"};
        // Order i+1 gets statuses[i] and barcode B<i>; for example, id 8 is REFUSED with barcode
        // B7.
        for (int i = 0; i < statuses.length; i++)
            store("{id:" + (i + 1) + ",status:" + statuses[i] + ",type:LMD,barcode:B" + i + "}");

        // Only OUT_FOR_DELIVERY, DRIVING_TO_CUSTOMER, ARRIVED and NOT_DELIVERED (ids 3 to 6) count
        // as in the vehicle; ASSIGNED, LOADED and DELIVERED do not.
        assertEquals(List.of(3, 4, 5, 6), ids(repository.getInVehicleOrders()));
        assertEquals(List.of(8), ids(repository.getRefusedOrders()));
        assertEquals(List.of(8), ids(repository.getRefusedOrders("B7")));
        // B6 belongs to order 7, which is DELIVERED, so a refused-order lookup by that barcode
        // finds nothing.
        assertEquals(List.of(), ids(repository.getRefusedOrders("B6")));
    }

    @Test
    public void barcodeLookupMatchesAwbOrReference() {
        store("{id:1,status:ASSIGNED,type:LMD,barcode:AWB1,referenceNumber:REF1}");
        store("{id:2,status:ASSIGNED,type:LMD,barcode:AWB2,referenceNumber:REF2}");

        // AWB1 matches order 1 by its barcode and REF2 matches order 2 by its reference number; a
        // code matching neither gives null.
        assertEquals(1, repository.getByBarCode("AWB1").getId());
        assertEquals(2, repository.getByBarCode("REF2").getId());
        assertNull(repository.getByBarCode("UNKNOWN"));
    }

    @Test
    public void ongoingOrdersGroupOptimizedStopsByJob() {
        store("{id:1,status:OUT_FOR_DELIVERY,type:LMD,barcode:L1,destLatitude:1,destLongitude:1}");
        store("{id:2,status:ASSIGNED,type:LMD,barcode:L2}");
        store("{id:3,status:OUT_FOR_DELIVERY,type:OPTIMIZED_DELIVERY,job:J1,order:1,destLatitude:1,destLongitude:1}");
        store("{id:4,status:ARRIVED,type:OPTIMIZED_DELIVERY,job:J1,order:2,destLatitude:2,destLongitude:2}");
        store("{id:5,status:OUT_FOR_DELIVERY,type:OPTIMIZED_DELIVERY,job:J2,order:1,destLatitude:3,destLongitude:3}");
        store("{id:6,status:DELIVERED,type:OPTIMIZED_DELIVERY,job:J3,order:1,destLatitude:3,destLongitude:3}");
        store("{id:7,status:DRIVING_TO_STORE,type:OPTIMIZED_RETURN,job:R1,order:1,destLatitude:4,destLongitude:4}");

        // Four entries are expected: J1's two stops give one entry, J2 gives one, J3, whose only
        // stop is DELIVERED, gives none, the return job R1 gives one, and the LMD orders show as a
        // single entry with no job.
        List<OnGoingOrders> ongoing = repository.getOnGoingOrders(RuntimeEnvironment.getApplication(), null);

        List<String> jobs = new ArrayList<>();
        for (OnGoingOrders order : ongoing)
            jobs.add(order.getType() + ":" + order.getJob());
        // Sorting the type:job labels keeps the check independent of the order the query returns.
        jobs.sort(null);
        assertEquals(List.of("LMD:null", "OPTIMIZED_DELIVERY:J1", "OPTIMIZED_DELIVERY:J2", "OPTIMIZED_RETURN:R1"), jobs);
    }
}
