/*
 * Reads and writes delivery orders stored as OrderModel rows keyed by an integer id, through one
 * ORMLite Dao that the constructor obtains from DatabaseManager's helper. Each data method wraps a
 * single Dao call or query-builder chain and catches SQLException, logging it and returning a
 * fallback: 0, null or an empty list. Most queries filter on the "status", "type", "job" and
 * "vendorId" columns using OrderStatus and OrderType constants. getOnGoingOrders and getNewOrders
 * build screen lists: they run per-type queries, some grouped by job with raw column lists read
 * back by position, look up an ETA per row through Helper.getAnyETA, and map each row into
 * OnGoingOrders or NewOrders.
 */
package com.zalronix.dots_driver.database.Repositories;

import android.content.Context;
import android.util.Log;

import com.zalronix.dots_driver.database.DatabaseManager;
import com.zalronix.dots_driver.enums.OrderStatus;
import com.zalronix.dots_driver.enums.OrderType;
import com.zalronix.dots_driver.models.Eta;
import com.zalronix.dots_driver.models.InitAppModel;
import com.zalronix.dots_driver.models.NewOrders;
import com.zalronix.dots_driver.models.OnGoingOrders;
import com.zalronix.dots_driver.models.OrderModel;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.utilities.Helper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state besides the Dao. An instance can be created wherever a Context is at hand, and
 * all queries go through the same table.
 */
public class OrderRepository {

    /**
     * Tag used by the Log.e calls below. The other catch blocks print the stack trace instead of
     * logging under this tag.
     */
    public static String TAG = "OrderRepository";

    /**
     * Set once in the constructor. It stays null if getting the helper or the Dao throws
     * SQLException. The methods below catch only SQLException, so a call made in that state would
     * surface as a NullPointerException to the caller.
     */
    private Dao<OrderModel, Integer> orderDao;

    public OrderRepository(Context context) {
        try {
            // The DAO is looked up once per repository instance. The same Dao object then serves
            // every method.
            orderDao = new DatabaseManager().getHelper(context).getOrderDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    //CRUD
    public int create(OrderModel order) {
        // ORMLite's create returns the number of rows inserted. This method returns 0 when the
        // insert throws, so a return of 0 means the row was not stored.
        try {
            return orderDao.create(order);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Inserts one row per call, in list order. The first SQLException ends the loop, and rows
     * inserted before it remain in the table because no transaction is opened here.
     */
    public void create(List<OrderModel> orderModels) {
        try {
            for (OrderModel orderModel : orderModels) {
                orderDao.create(orderModel);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void createOrUpdate(OrderModel model) {
        try {
            // ORMLite inserts when the model's id is absent from the table and updates the
            // existing row otherwise, so the same call serves both new and already stored orders.
            orderDao.createOrUpdate(model);
        } catch (SQLException throwables) {
            Log.e(TAG, "createOrUpdate: ", throwables);
        }
    }

    public int update(OrderModel order) {
        try {
            // Returns the number of rows changed, matched by the model's id. A model whose id is
            // not stored gives 0, and so does a failure.
            return orderDao.update(order);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Updates one row per call, in list order. A failure stops the remaining updates, and those
     * already applied stay.
     */
    public void update(List<OrderModel> orderModels) {
        try {
            for (OrderModel orderModel : orderModels) {
                orderDao.update(orderModel);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int delete(OrderModel order) {
        try {
            // Deletes by the model's id and returns the number of rows removed, or 0 on failure.
            return orderDao.delete(order);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Loads the row first and then deletes that object. The result is the delete's row count, and
     * it stays 0 when either step throws.
     */
    public int deleteOrderById(int id) {
        int rows = 0;
        OrderModel model = null;
        try {
            model = orderDao.queryForId(id);
            rows = orderDao.delete(model);
        } catch (SQLException throwables) {
            Log.e(TAG, "deleteOrderById: ", throwables);
        }
        return rows;
    }

    /**
     * Loads every row and removes them one at a time through delete(OrderModel). That method
     * swallows its own errors, so one failing row does not stop the rest. Only a failure of
     * queryForAll reaches this catch block.
     */
    public void deleteAll() {
        try {
            List<OrderModel> models = orderDao.queryForAll();
            for (OrderModel model : models) {
                this.delete(model);
            }
        } catch (SQLException throwables) {
            Log.e(TAG, "deleteAll: ", throwables);
        }
    }

    /**
     * Deletes all rows whose id is in the list, using one Dao call. Nothing is returned, so
     * callers cannot tell how many rows were removed.
     */
    public void deleteAllById(List<Integer> ids) {
        try {
            orderDao.deleteIds(ids);
        } catch (SQLException e) {
            Log.e(TAG, "deleteAllById: ", e);
        }
    }

    /**
     * Keeps only the listed ids and removes every other row, returning the count deleted. For
     * example, with stored ids 1, 3, 5, 7 and ids [3, 7], rows 1 and 5 go and the result is 2.
     */
    public int deleteAllWhereIdNotIn(List<Integer> ids) {
        try {
            DeleteBuilder<OrderModel, Integer> deleteBuilder = orderDao.deleteBuilder();
            Where<OrderModel, Integer> where = deleteBuilder.where();
            where.notIn("id", ids);
            return deleteBuilder.delete();
        } catch (SQLException throwables) {
            Log.e(TAG, "deleteAllById: ", throwables);
        }
        return 0;
    }

    public OrderModel getById(int id) {
        try {
            // Returns null both when no row has this id and when the query fails.
            return orderDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    //CUSTOM QUERY
    public List<OrderModel> getOrders() {
        // Returns every stored row. Unlike most list methods here, a failure yields null rather
        // than an empty list, so callers must check for null.
        try {
            return orderDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getOrdersSize() {
        try {
            // Counts by loading all rows into memory and taking the list size. No count query is
            // issued.
            return orderDao.queryForAll().size();
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns the rows of one job sorted ascending by the "order" column, which gives the stop
     * sequence of that job.
     */
    public List<OrderModel> getOptimizedOrders(String jobNumber) {
        try {
            return orderDao.queryBuilder().orderBy("order", true).where()
                    .eq("job", jobNumber).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Matches rows of the given job whose status is DRIVING_TO_STORE or OUT_FOR_DELIVERY, sorted
     * ascending by "order". The status set is fixed in the list built below.
     */
    public List<OrderModel> getOptimizedOrdersByStatus(String jobNumber, OrderStatus orderStatus) {
        try {
            // Double-brace initialisation makes an anonymous ArrayList subclass. Using the diamond
            // with an anonymous class requires Java 9 or later.
            List<OrderStatus> orderStatusList = new ArrayList<>() {{
                add(OrderStatus.DRIVING_TO_STORE);
                add(OrderStatus.OUT_FOR_DELIVERY);
            }};
            return orderDao.queryBuilder().orderBy("order", true).where()
                    .eq("job", jobNumber).and().in("status", orderStatusList).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public OrderModel getByBarCode(String barcode) {
        OrderModel orderModel = null;
        try {
            // Looks for a row whose barcode or referenceNumber equals the scanned text, so either
            // value finds the order. Returns the first match, or null when there is none or the
            // query fails.
            orderModel = orderDao.queryBuilder().where().
                    eq("barcode", barcode).
                    or().eq("referenceNumber", barcode)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return orderModel;
    }

    public List<OrderModel> getAssignedOrders(int vendorId) {
        try {
            // ASSIGNED orders for one vendor.
            return orderDao.queryBuilder().where().eq("status", OrderStatus.ASSIGNED).and().eq("vendorId", vendorId).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public List<OrderModel> getAssignedOrders() {
        try {
            // ASSIGNED orders across all vendors and jobs.
            return orderDao.queryBuilder().where().eq("status", OrderStatus.ASSIGNED).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public List<OrderModel> getAssignedOrders(String job) {
        try {
            // ASSIGNED orders within one job.
            return orderDao.queryBuilder().where().eq("status", OrderStatus.ASSIGNED).and().eq("job", job).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public List<OrderModel> getLoadedOrders(int vendorId) {
        try {
            // The clauses are built on one Where in ORMLite's stack style. Each eq call pushes a
            // clause as the arguments are evaluated left to right. The varargs or(...) pops those
            // seven and joins them, and and(...) then joins that group with the vendorId clause.
            // The result is: status in the seven loaded or finished states AND vendorId equal to
            // the argument.
            Where<OrderModel, Integer> initialWhere = orderDao.queryBuilder().where();
            initialWhere.and(
                    initialWhere.or(
                            initialWhere.eq("status", OrderStatus.LOADED),
                            initialWhere.eq("status", OrderStatus.OUT_FOR_DELIVERY),
                            initialWhere.eq("status", OrderStatus.DRIVING_TO_CUSTOMER),
                            initialWhere.eq("status", OrderStatus.ARRIVED),
                            initialWhere.eq("status", OrderStatus.DELIVERED),
                            initialWhere.eq("status", OrderStatus.NOT_DELIVERED),
                            initialWhere.eq("status", OrderStatus.REFUSED)),
                    initialWhere.eq("vendorId", vendorId)
            );
            // Running query on the Where executes the select of the builder that created it.
            return initialWhere.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public List<OrderModel> getLoadedOrders() {
        try {
            // Chained or() calls join the seven status clauses into one OR. Unlike the overload
            // above, this one has no vendor filter.
            return orderDao.queryBuilder()
                    .where()
                    .eq("status", OrderStatus.LOADED)
                    .or()
                    .eq("status", OrderStatus.OUT_FOR_DELIVERY)
                    .or()
                    .eq("status", OrderStatus.DRIVING_TO_CUSTOMER)
                    .or()
                    .eq("status", OrderStatus.ARRIVED)
                    .or()
                    .eq("status", OrderStatus.DELIVERED)
                    .or()
                    .eq("status", OrderStatus.NOT_DELIVERED)
                    .or()
                    .eq("status", OrderStatus.REFUSED)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public int getOutForDeliveryOrders(int vendorId) {
        try {
            // Counts this vendor's orders that are LOADED or OUT_FOR_DELIVERY. The rows are loaded
            // and the list size returned, with 0 on failure.
            Where<OrderModel, Integer> initialWhere = orderDao.queryBuilder().where();
            initialWhere.and(
                    initialWhere.or(
                            initialWhere.eq("status", OrderStatus.LOADED),
                            initialWhere.eq("status", OrderStatus.OUT_FOR_DELIVERY)),
                    initialWhere.eq("vendorId", vendorId)
            );
            return initialWhere.query().size();
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public List<OrderModel> getOutForDeliveryOrders() {
        try {
            // All OUT_FOR_DELIVERY orders, with no vendor or job filter.
            return orderDao.queryBuilder().where().eq("status", OrderStatus.OUT_FOR_DELIVERY).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public int getOutForDeliveryOrdersSize() {
        try {
            // Count of OUT_FOR_DELIVERY orders, taken from the size of the loaded list.
            return orderDao.queryBuilder().where().eq("status", OrderStatus.OUT_FOR_DELIVERY).query().size();
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public List<OrderModel> getConfirmedOrders() {
        try {
            // Selects the same rows as getOutForDeliveryOrders(), namely status OUT_FOR_DELIVERY.
            return orderDao.queryBuilder().where().eq("status", OrderStatus.OUT_FOR_DELIVERY).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Finds orders still waiting for pickup whose barcode contains the given text, limited to one
     * order type. The five OR branches give each type its own status and ownership rule. The
     * trailing type filter then keeps only the branch for orderType. Java string concatenation
     * turns a null barcode into the text null inside the LIKE pattern.
     */
    public List<OrderModel> getNonConfirmedOrders(String barcode, OrderType orderType, String vendorName, String storeName, String job) {
        try {

            // Pre-pickup states shared by most branches: assigned, on the way to the store, or at
            // the store.
            List<OrderStatus> orderStatusList = new ArrayList<>() {{
                add(OrderStatus.ASSIGNED);
                add(OrderStatus.DRIVING_TO_STORE);
                add(OrderStatus.ARRIVED_AT_STORE);
            }};

            // Results come back sorted ascending by "order".
            Where<OrderModel, Integer> initialWhere = orderDao.queryBuilder().orderBy("order", true).where();
            // The three route-style types are matched by job. EXPRESS_WITHOUT_PICKUP matches only
            // ASSIGNED rows of the job. EXPRESS_WITH_PICKUP is matched by vendorName and storeName
            // instead of job, with null names compared as empty strings. For example, with barcode
            // "12" and type LMD, an LMD row of the job in DRIVING_TO_STORE with barcode "A123" is
            // returned.
            return initialWhere
                    .or(
                            initialWhere.and(initialWhere.in("status", orderStatusList),
                                    initialWhere.eq("type", OrderType.LMD),
                                    initialWhere.eq("job", job)
                            ),
                            initialWhere.and(initialWhere.in("status", orderStatusList),
                                    initialWhere.eq("type", OrderType.OPTIMIZED_DELIVERY),
                                    initialWhere.eq("job", job)
                            ),
                            initialWhere.and(initialWhere.in("status", orderStatusList),
                                    initialWhere.eq("type", OrderType.OPTIMIZED_RETURN),
                                    initialWhere.eq("job", job)
                            ),
                            initialWhere.and(initialWhere.eq("status", OrderStatus.ASSIGNED),
                                    initialWhere.eq("type", OrderType.EXPRESS_WITHOUT_PICKUP),
                                    initialWhere.eq("job", job)
                            ),
                            initialWhere.and(initialWhere.in("status", orderStatusList),
                                    initialWhere.eq("type", OrderType.EXPRESS_WITH_PICKUP),
                                    initialWhere.eq("vendorName", vendorName == null ? "" : vendorName),
                                    initialWhere.eq("storeName", storeName == null ? "" : storeName))
                    ).and()
                    .eq("type", orderType)
                    .and().
                    like("barcode", "%" + barcode + "%")
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Lists the orders of one job that still have to be collected at the store. Three statuses and
     * four types are allowed, and rows are sorted by barcode so the list reads in scan order. A
     * null job is compared as an empty string.
     */
    public List<OrderModel> getOrdersToPick(String vendorName, String storeName, String job) {
        try {

            List<OrderStatus> orderStatusList = new ArrayList<>() {{
                add(OrderStatus.ASSIGNED);
                add(OrderStatus.DRIVING_TO_STORE);
                add(OrderStatus.ARRIVED_AT_STORE);
            }};

            // EXPRESS_WITHOUT_PICKUP is left out of this list, so those orders never appear among
            // the rows to pick.
            List<OrderType> orderTypeList = new ArrayList<>() {{
                add(OrderType.EXPRESS_WITH_PICKUP);
                add(OrderType.LMD);
                add(OrderType.OPTIMIZED_DELIVERY);
                add(OrderType.OPTIMIZED_RETURN);
            }};

            Where<OrderModel, Integer> initialWhere = orderDao.queryBuilder().orderBy("barcode", true).where();
            return initialWhere
                    .and(initialWhere.in("status", orderStatusList)
                            , initialWhere.in("type", orderTypeList),
                            initialWhere.eq("job", job == null ? "" : job)
                    ).query();

        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * OPTIMIZED_RETURN rows of one job that are out for delivery, driving to the store or at the
     * store, in ascending "order". A null jobNumber is compared as an empty string.
     */
    public List<OrderModel> getOptimizedReturnOrders(String jobNumber) {
        try {

            List<OrderStatus> orderStatusList = new ArrayList<>() {{
                add(OrderStatus.OUT_FOR_DELIVERY);
                add(OrderStatus.DRIVING_TO_STORE);
                add(OrderStatus.ARRIVED_AT_STORE);
            }};

            Where<OrderModel, Integer> initialWhere = orderDao.queryBuilder().orderBy("order", true).where();

            return initialWhere.and(initialWhere.in("status", orderStatusList)
                    , initialWhere.eq("type", OrderType.OPTIMIZED_RETURN)
                    , initialWhere.eq("job", jobNumber == null ? "" : jobNumber)
            ).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public List<OrderModel> getArrivedOrders() {
        try {
            // All orders whose status is ARRIVED.
            return orderDao.queryBuilder().where().eq("status", OrderStatus.ARRIVED).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public List<OrderModel> getInVehicleOrders() {
        try {

            // Orders in any of four in-vehicle states, including NOT_DELIVERED, sorted by type so
            // that rows of the same type sit together.
            Where<OrderModel, Integer> initialWhere = orderDao.queryBuilder().orderBy("type", true).where();
            return initialWhere.or(
                    initialWhere.eq("status", OrderStatus.OUT_FOR_DELIVERY),
                    initialWhere.eq("status", OrderStatus.DRIVING_TO_CUSTOMER),
                    initialWhere.eq("status", OrderStatus.ARRIVED),
                    initialWhere.eq("status", OrderStatus.NOT_DELIVERED)
            ).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Builds the ongoing-orders list shown to the driver. LMD and both express types give one
     * entry per order. Optimized deliveries and returns give one entry per job, from grouped raw
     * queries. Every entry carries an ETA duration from Helper.getAnyETA measured to the
     * destination. Any SQLException gives an empty list, even when some entries were already
     * built.
     */
    public List<OnGoingOrders> getOnGoingOrders(Context context, UserModel userModel) {
        try {
            List<OnGoingOrders> onGoingOrdersList = new ArrayList<>();

            // Statuses that count as ongoing for LMD, express and optimized-delivery rows.
            List<OrderStatus> orderStatusList = new ArrayList<>() {{
                add(OrderStatus.OUT_FOR_DELIVERY);
                add(OrderStatus.DRIVING_TO_CUSTOMER);
                add(OrderStatus.ARRIVED);
                add(OrderStatus.NOT_DELIVERED);
            }};

            // Optimized returns use a different set, because they are ongoing while heading back
            // to or standing at the store.
            List<OrderStatus> orderStatusOptimizedReturnList = new ArrayList<>() {{
                add(OrderStatus.OUT_FOR_DELIVERY);
                add(OrderStatus.DRIVING_TO_STORE);
                add(OrderStatus.ARRIVED_AT_STORE);
            }};

            // One row per job. The positions are 0 destNameEn, 1 destLatitude, 2 destLongitude, 3
            // destZoneNameEn, 4 count(vendorName), 5 vendorName, 6 vendorImage, 7 status, 8
            // goodsType, 9 job, 10 referenceNumber, 11 showReference, 12 status again, 13 barcode,
            // 14 deliveryDate, 15 destZoneNameAr, 16 firstReference, 17 secondReference, 18
            // createdDate and 19 tripType. The loop below reads these indexes, so adding or
            // reordering a selectRaw shifts every later index. Non-aggregated columns come from a
            // row of each group that the database picks.
            List<String[]> onGoingOptimizedOrders = orderDao.queryBuilder()
                    .selectRaw("destNameEn")
                    .selectRaw("destLatitude")
                    .selectRaw("destLongitude")
                    .selectRaw("destZoneNameEn")
                    .selectRaw("count(vendorName)")
                    .selectRaw("vendorName")
                    .selectRaw("vendorImage")
                    .selectRaw("status")
                    .selectRaw("goodsType")
                    .selectRaw("job")
                    .selectRaw("referenceNumber")
                    .selectRaw("showReference")
                    .selectRaw("status")
                    .selectRaw("barcode")
                    .selectRaw("deliveryDate")
                    .selectRaw("destZoneNameAr")
                    .selectRaw("firstReference")
                    .selectRaw("secondReference")
                    .selectRaw("createdDate")
                    .selectRaw("tripType")
                    .orderBy("order", false)
                    .groupBy("job")
                    .where()
                    .eq("type", OrderType.OPTIMIZED_DELIVERY)
                    .and()
                    .in("status", orderStatusList).queryRaw().getResults();

            // Same twenty columns in the same positions as the delivery query, so both loops share
            // one index layout. Here "order" is ascending rather than descending, and the type and
            // status set differ.
            List<String[]> onGoingOptimizedReturnOrders = orderDao.queryBuilder()
                    .selectRaw("destNameEn")
                    .selectRaw("destLatitude")
                    .selectRaw("destLongitude")
                    .selectRaw("destZoneNameEn")
                    .selectRaw("count(vendorName)")
                    .selectRaw("vendorName")
                    .selectRaw("vendorImage")
                    .selectRaw("status")
                    .selectRaw("goodsType")
                    .selectRaw("job")
                    .selectRaw("referenceNumber")
                    .selectRaw("showReference")
                    .selectRaw("status")
                    .selectRaw("barcode")
                    .selectRaw("deliveryDate")
                    .selectRaw("destZoneNameAr")
                    .selectRaw("firstReference")
                    .selectRaw("secondReference")
                    .selectRaw("createdDate")
                    .selectRaw("tripType")
                    .orderBy("order", true)
                    .groupBy("job")
                    .where()
                    .eq("type", OrderType.OPTIMIZED_RETURN)
                    .and()
                    .in("status", orderStatusOptimizedReturnList).queryRaw().getResults();

            // LMD, EXPRESS_WITH_PICKUP and EXPRESS_WITHOUT_PICKUP are loaded as full rows, one
            // ongoing entry per order, with no grouping.
            List<OrderModel> onGoingLmdOrders = orderDao.queryBuilder()
                    .where()
                    .in("status", orderStatusList)
                    .and()
                    .eq("type", OrderType.LMD)
                    .query();


            List<OrderModel> onGoingExpressPickupOrders = orderDao.queryBuilder()
                    .where()
                    .in("status", orderStatusList)
                    .and()
                    .eq("type", OrderType.EXPRESS_WITH_PICKUP)
                    .query();

            List<OrderModel> onGoingExpressWithoutPickupOrders = orderDao.queryBuilder()
                    .where()
                    .in("status", orderStatusList)
                    .and()
                    .eq("type", OrderType.EXPRESS_WITHOUT_PICKUP)
                    .query();

            // Starting value for rows whose ETA is never looked up. The variable is reused across
            // all loops, so a grouped row with a null latitude or longitude keeps the previous
            // row's duration, or "0" if no lookup has run yet.
            Eta eta = new Eta();
            eta.setDuration("0");

            // Each LMD order becomes one entry. The count argument is the size of the whole LMD
            // list, so every LMD entry shows the same total. For example, three LMD orders give
            // three entries, each carrying "3". Trip type comes from the model.
            if (onGoingLmdOrders.size() > 0) {
                for (int i = 0; i < onGoingLmdOrders.size(); i++) {
                    eta = Helper.getAnyETA(context, userModel, onGoingLmdOrders.get(i).getDestLatitude(),
                            onGoingLmdOrders.get(i).getDestLongitude());
                    onGoingOrdersList.add(new OnGoingOrders(onGoingLmdOrders.get(i).getDestNameEn(),
                            onGoingLmdOrders.get(i).getDestZoneNameEn(),
                            onGoingLmdOrders.get(i).getDestZoneNameAr(),
                            onGoingLmdOrders.get(i).getDestLatitude(),
                            onGoingLmdOrders.get(i).getDestLongitude(), eta.getDuration(),
                            onGoingLmdOrders.get(i).getVendorImage(), onGoingLmdOrders.size() + "",
                            onGoingLmdOrders.get(i).getVendorName(), OrderType.LMD,
                            onGoingLmdOrders.get(i).getSrcNameEn(),
                            onGoingLmdOrders.get(i).getGoodsType(),
                            onGoingLmdOrders.get(i).getJob(),
                            onGoingLmdOrders.get(i).getReferenceNumber(),
                            onGoingLmdOrders.get(i).isShowReference(),
                            onGoingLmdOrders.get(i).getStatus(),
                            onGoingLmdOrders.get(i).getBarcode(),
                            onGoingLmdOrders.get(i).getDeliveryDate(),
                            "", "", onGoingLmdOrders.get(i).getAssignedDate(), "", onGoingLmdOrders.get(i).getTripType()));
                }
            }

            // Same mapping as LMD, tagged EXPRESS_WITH_PICKUP, with an empty string where LMD
            // passes the trip type.
            if (onGoingExpressPickupOrders.size() > 0) {

                for (int i = 0; i < onGoingExpressPickupOrders.size(); i++) {
                    eta = Helper.getAnyETA(context, userModel, onGoingExpressPickupOrders.get(i).getDestLatitude(),
                            onGoingExpressPickupOrders.get(i).getDestLongitude());
                    onGoingOrdersList.add(new OnGoingOrders(onGoingExpressPickupOrders.get(i).getDestNameEn(),
                            onGoingExpressPickupOrders.get(i).getDestZoneNameEn(),
                            onGoingExpressPickupOrders.get(i).getDestZoneNameAr(),
                            onGoingExpressPickupOrders.get(i).getDestLatitude(),
                            onGoingExpressPickupOrders.get(i).getDestLongitude(), eta.getDuration(),
                            onGoingExpressPickupOrders.get(i).getVendorImage(), onGoingExpressPickupOrders.size() + "",
                            onGoingExpressPickupOrders.get(i).getVendorName(), OrderType.EXPRESS_WITH_PICKUP,
                            onGoingExpressPickupOrders.get(i).getSrcNameEn(),
                            onGoingExpressPickupOrders.get(i).getGoodsType(),
                            onGoingExpressPickupOrders.get(i).getJob(),
                            onGoingExpressPickupOrders.get(i).getReferenceNumber(),
                            onGoingExpressPickupOrders.get(i).isShowReference(),
                            onGoingExpressPickupOrders.get(i).getStatus(),
                            onGoingExpressPickupOrders.get(i).getBarcode(),
                            onGoingExpressPickupOrders.get(i).getDeliveryDate(),
                            "", "", onGoingExpressPickupOrders.get(i).getAssignedDate(), "", ""));
                }
            }

            // Same mapping again for EXPRESS_WITHOUT_PICKUP orders, also with an empty trip type.
            if (onGoingExpressWithoutPickupOrders.size() > 0) {

                for (int i = 0; i < onGoingExpressWithoutPickupOrders.size(); i++) {
                    eta = Helper.getAnyETA(context, userModel, onGoingExpressWithoutPickupOrders.get(i).getDestLatitude(),
                            onGoingExpressWithoutPickupOrders.get(i).getDestLongitude());
                    onGoingOrdersList.add(new OnGoingOrders(onGoingExpressWithoutPickupOrders.get(i).getDestNameEn(),
                            onGoingExpressWithoutPickupOrders.get(i).getDestZoneNameEn(),
                            onGoingExpressWithoutPickupOrders.get(i).getDestZoneNameAr(),
                            onGoingExpressWithoutPickupOrders.get(i).getDestLatitude(),
                            onGoingExpressWithoutPickupOrders.get(i).getDestLongitude(), eta.getDuration(),
                            onGoingExpressWithoutPickupOrders.get(i).getVendorImage(), onGoingExpressWithoutPickupOrders.size() + "",
                            onGoingExpressWithoutPickupOrders.get(i).getVendorName(), OrderType.EXPRESS_WITHOUT_PICKUP,
                            onGoingExpressWithoutPickupOrders.get(i).getSrcNameEn(),
                            onGoingExpressWithoutPickupOrders.get(i).getGoodsType(),
                            onGoingExpressWithoutPickupOrders.get(i).getJob(),
                            onGoingExpressWithoutPickupOrders.get(i).getReferenceNumber(),
                            onGoingExpressWithoutPickupOrders.get(i).isShowReference(),
                            onGoingExpressWithoutPickupOrders.get(i).getStatus(),
                            onGoingExpressWithoutPickupOrders.get(i).getBarcode(),
                            onGoingExpressWithoutPickupOrders.get(i).getDeliveryDate(),
                            "", "", onGoingExpressWithoutPickupOrders.get(i).getAssignedDate(), "", ""));
                }
            }

            // One entry per job. Coordinates are parsed from text, with null giving 0, and the ETA
            // is fetched only when both are present. The count argument is the number of job
            // groups, not the number of rows in the group. Status is fixed to OUT_FOR_DELIVERY,
            // showReference is fixed to true, and result[0] fills both the destination-name and
            // source-name slots.
            for (String[] result : onGoingOptimizedOrders) {

                if (result[1] != null && result[2] != null) {
                    eta = Helper.getAnyETA(context, userModel, Double.parseDouble(result[1]), Double.parseDouble(result[2]));
                }

                onGoingOrdersList.add(new OnGoingOrders(
                        result[0],
                        result[3],
                        result[15],
                        result[1] != null ? Double.parseDouble(result[1]) : 0,
                        result[2] != null ? Double.parseDouble(result[2]) : 0,
                        eta.getDuration(),
                        result[6],
                        onGoingOptimizedOrders.size() + "",
                        result[5],
                        OrderType.OPTIMIZED_DELIVERY,
                        result[0],
                        result[8],
                        result[9],
                        result[11],
                        true,
                        OrderStatus.OUT_FOR_DELIVERY,
                        result[13],
                        result[14],
                        result[16],
                        result[17],
                        "",
                        result[18], result[19])
                );
            }

            // The status checked below is read from the last group's column 12, so it is the same
            // for every iteration. If that value falls outside the three allowed states, every
            // return group is skipped. OrderStatus.valueOf throws IllegalArgumentException for
            // text that names no constant, and only SQLException is caught here.
            for (String[] result : onGoingOptimizedReturnOrders) {

                // Status is taken from the last grouped row
                OrderStatus orderStatus = OrderStatus.valueOf(onGoingOptimizedReturnOrders
                        .get(onGoingOptimizedReturnOrders.size() - 1)[12]);

                // The ETA lookup runs before the skip check, so even a skipped group updates eta
                // for the next row.
                if (result[1] != null && result[2] != null) {
                    eta = Helper.getAnyETA(context, userModel, Double.parseDouble(result[1]), Double.parseDouble(result[2]));
                }

                if (!(orderStatus.equals(OrderStatus.OUT_FOR_DELIVERY) || orderStatus.equals(OrderStatus.DRIVING_TO_STORE) || orderStatus.equals(OrderStatus.ARRIVED_AT_STORE))) {
                    continue;
                }

                // Unlike optimized deliveries, each return entry carries its own group's status,
                // parsed from column 12.
                onGoingOrdersList.add(new OnGoingOrders(
                        result[0],
                        result[3],
                        result[15],
                        result[1] != null ? Double.parseDouble(result[1]) : 0,
                        result[2] != null ? Double.parseDouble(result[2]) : 0,
                        eta.getDuration(),
                        result[6],
                        onGoingOptimizedReturnOrders.size() + "",
                        result[5],
                        OrderType.OPTIMIZED_RETURN,
                        result[0],
                        result[8],
                        result[9],
                        result[11],
                        true,
                        OrderStatus.valueOf(result[12]),
                        result[13],
                        result[14],
                        result[16],
                        result[17],
                        "",
                        result[18], result[19])
                );
            }

            // Entries appear in the order LMD, express with pickup, express without pickup,
            // optimized delivery groups, then optimized return groups.
            return onGoingOrdersList;
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return new ArrayList<>();
    }

    public List<OrderModel> getDeliveredOrders() {
        try {
            // All orders whose status is DELIVERED.
            return orderDao.queryBuilder().where().eq("status", OrderStatus.DELIVERED).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public List<OrderModel> getNotDeliveredOrders() {
        try {
            // All orders whose status is NOT_DELIVERED.
            return orderDao.queryBuilder().where().eq("status", OrderStatus.NOT_DELIVERED).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public List<OrderModel> getNotDeliveredOrders(String code) {
        try {
            // NOT_DELIVERED orders whose barcode contains code as a substring. For example, "45"
            // matches "X456". A null code becomes the text null in the pattern.
            return orderDao.queryBuilder().where().eq("status", OrderStatus.NOT_DELIVERED)
                    .and().like("barcode", "%" + code + "%").query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public List<OrderModel> getRefusedOrders() {
        try {
            // All orders whose status is REFUSED.
            return orderDao.queryBuilder().where().eq("status", OrderStatus.REFUSED).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public List<OrderModel> getRefusedOrders(String code) {
        try {
            // REFUSED orders whose barcode contains code, matched with the same substring LIKE as
            // the not-delivered search.
            return orderDao.queryBuilder().where().eq("status", OrderStatus.REFUSED)
                    .and().like("barcode", "%" + code + "%").query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public List<OrderModel> getInTransitOrders() {
        try {
            // In transit here means ARRIVED or DRIVING_TO_CUSTOMER. OUT_FOR_DELIVERY is not
            // included.
            return orderDao.queryBuilder()
                    .where()
                    .eq("status", OrderStatus.ARRIVED)
                    .or()
                    .eq("status", OrderStatus.DRIVING_TO_CUSTOMER)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Returns one LMD order that is ARRIVED or DRIVING_TO_CUSTOMER, or null when none exists or
     * the query fails. No sort order is set, so with several matches the database decides which
     * row comes first.
     */
    public OrderModel getStartedModel() {
        OrderModel orderModel = null;
        try {

            Where<OrderModel, Integer> where = orderDao.queryBuilder().where();
            orderModel = where.and(
                    where.or(where.eq("status",
                            OrderStatus.ARRIVED),
                            where.eq("status",
                                    OrderStatus.DRIVING_TO_CUSTOMER)),
                    where.eq("type", OrderType.LMD)
            ).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return orderModel;
    }

    public OrderModel getExpressStartedModel(int id) {
        OrderModel orderModel = null;
        try {

            // Sorting by id ascending makes queryForFirst return the lowest matching id.
            Where<OrderModel, Integer> where = orderDao.queryBuilder().orderBy("id", true).where();
            List<OrderStatus> orderStatusList = new ArrayList<>() {{
                add(OrderStatus.DELIVERED);
                add(OrderStatus.REFUSED);
                add(OrderStatus.NOT_DELIVERED);
            }};

            // Picks an express order of either type that has not reached DELIVERED, REFUSED or
            // NOT_DELIVERED, excluding the given id. For example, with rows 4 DELIVERED, 6
            // ASSIGNED and 9 ARRIVED and id 6, the result is row 9. Null means no other open
            // express order exists.
            orderModel = where.and(
                    where.or(where.eq("type", OrderType.EXPRESS_WITHOUT_PICKUP),
                            where.eq("type", OrderType.EXPRESS_WITH_PICKUP)),
                    where.notIn("status", orderStatusList),
                    where.ne("id", id)
            ).queryForFirst();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return orderModel;
    }

    /**
     * Builds the new-orders list with one entry per job for each of five order types. It runs five
     * grouped raw queries, fetches an ETA and distance per group, and flags whether no order in
     * the group has reached the store yet. The initAppModel argument is not read here.
     */
    public List<NewOrders> getNewOrders(Context context, UserModel userModel, InitAppModel initAppModel) {
        try {
            List<NewOrders> newOrdersList = new ArrayList<>();

            // Pre-pickup states used for LMD, express-with-pickup and optimized-delivery groups.
            List<OrderStatus> orderStatusList = new ArrayList<>() {{
                add(OrderStatus.ASSIGNED);
                add(OrderStatus.DRIVING_TO_STORE);
                add(OrderStatus.ARRIVED_AT_STORE);
            }};

            // Optimized returns count as new in a different set of states: ASSIGNED,
            // DRIVING_TO_CUSTOMER and ARRIVED.
            List<OrderStatus> orderStatuses = new ArrayList<>() {{
                add(OrderStatus.ASSIGNED);
                add(OrderStatus.DRIVING_TO_CUSTOMER);
                add(OrderStatus.ARRIVED);
            }};

            // When the device language is "ar", the LMD and both express queries read srcNameAr
            // instead of srcNameEn. The two optimized queries always use English name columns.
            String locale = context.getResources().getConfiguration().locale.getLanguage();
            String srcNameColumn = locale.equals("ar") ? "srcNameAr" : "srcNameEn";


            // Positions are 0 source name, 1 srcLatitude, 2 srcLongitude, 3 srcZoneNameEn, 4
            // count(srcNameEn), 5 vendorName, 6 vendorImage, 7 arrived_count, 8 barcode, 9
            // goodsType, 10 job, 11 srcZoneNameAr and 12 assignedDate. count(column) skips NULL
            // values. arrived_count is the number of rows in the job at ARRIVED_AT_STORE. For
            // example, a job of three rows with one already at the store gives "3" and "1".
            List<String[]> lmdList = orderDao.queryBuilder()
                    .selectRaw(srcNameColumn)
                    .selectRaw("srcLatitude")
                    .selectRaw("srcLongitude")
                    .selectRaw("srcZoneNameEn")
                    .selectRaw("count(srcNameEn)")
                    .selectRaw("vendorName")
                    .selectRaw("vendorImage")
                    .selectRaw("SUM(CASE WHEN `status`='ARRIVED_AT_STORE' THEN 1 ELSE 0 END) as arrived_count")
                    .selectRaw("barcode")
                    .selectRaw("goodsType")
                    .selectRaw("job")
                    .selectRaw("srcZoneNameAr")
                    .selectRaw("assignedDate")
                    .groupBy("job")
                    .where().eq("type", OrderType.LMD)
                    .and()
                    .in("status", orderStatusList).queryRaw().getResults();

            // Same layout as the LMD query up to index 11, except that coordinates and zone come
            // from the store columns and the count uses storeName. There is no assignedDate
            // column.
            List<String[]> expressPickupList = orderDao.queryBuilder()
                    .selectRaw(srcNameColumn)
                    .selectRaw("storeLatitude")
                    .selectRaw("storeLongitude")
                    .selectRaw("storeZoneName")
                    .selectRaw("count(storeName)")
                    .selectRaw("vendorName")
                    .selectRaw("vendorImage")
                    .selectRaw("SUM(CASE WHEN `status`='ARRIVED_AT_STORE' THEN 1 ELSE 0 END) as arrived_count")
                    .selectRaw("barcode")
                    .selectRaw("goodsType")
                    .selectRaw("job")
                    .selectRaw("srcZoneNameAr")
                    .groupBy("job")
                    .where().eq("type", OrderType.EXPRESS_WITH_PICKUP)
                    .and()
                    .in("status", orderStatusList).queryRaw().getResults();

            // Positions are 0 source name, 1 latitude, 2 longitude, 3 destZoneNameEn, 4
            // count(vendorName), 5 vendorName, 6 vendorImage, 7 status, 8 goodsType, 9 job and 10
            // destZoneNameAr. There is no arrived_count column, and only ASSIGNED rows qualify.
            List<String[]> expressWithoutPickupList = orderDao.queryBuilder()
                    .selectRaw(srcNameColumn)
                    .selectRaw("latitude")
                    .selectRaw("longitude")
                    .selectRaw("destZoneNameEn")
                    .selectRaw("count(vendorName)")
                    .selectRaw("vendorName")
                    .selectRaw("vendorImage")
                    .selectRaw("status")
                    .selectRaw("goodsType")
                    .selectRaw("job")
                    .selectRaw("destZoneNameAr")
                    .groupBy("job")
                    .where().eq("type", OrderType.EXPRESS_WITHOUT_PICKUP)
                    .and()
                    .eq("status", OrderStatus.ASSIGNED).queryRaw().getResults();


            // Positions 0 to 10 match the express-with-pickup layout, with destination coordinates
            // instead of store coordinates. Positions 11 and 12 are createdDate and tripType.
            List<String[]> optimizedDeliveryList = orderDao.queryBuilder()
                    .selectRaw("srcNameEn")
                    .selectRaw("destLatitude")
                    .selectRaw("destLongitude")
                    .selectRaw("storeZoneName")
                    .selectRaw("count(storeName)")
                    .selectRaw("vendorName")
                    .selectRaw("vendorImage")
                    .selectRaw("SUM(CASE WHEN `status`='ARRIVED_AT_STORE' THEN 1 ELSE 0 END) as arrived_count")
                    .selectRaw("barcode")
                    .selectRaw("goodsType")
                    .selectRaw("job")
                    .selectRaw("createdDate")
                    .selectRaw("tripType")
                    .groupBy("job")
                    .where()
                    .eq("type", OrderType.OPTIMIZED_DELIVERY)
                    .and()
                    .in("status", orderStatusList).queryRaw().getResults();

            // Positions are 0 destNameEn, 1 destLatitude, 2 destLongitude, 3 storeZoneName, 4
            // count(storeName), 5 vendorName, 6 vendorImage, 7 arrived_count, 8 barcode, 9
            // goodsType, 10 job, 11 status, 12 createdDate and 13 tripType. Groups are ordered by
            // "order" ascending.
            List<String[]> optimizedReturnList = orderDao.queryBuilder()
                    .selectRaw("destNameEn")
                    .selectRaw("destLatitude")
                    .selectRaw("destLongitude")
                    .selectRaw("storeZoneName")
                    .selectRaw("count(storeName)")
                    .selectRaw("vendorName")
                    .selectRaw("vendorImage")
                    .selectRaw("SUM(CASE WHEN `status`='ARRIVED_AT_STORE' THEN 1 ELSE 0 END) as arrived_count")
                    .selectRaw("barcode")
                    .selectRaw("goodsType")
                    .selectRaw("job")
                    .selectRaw("status")
                    .selectRaw("createdDate")
                    .selectRaw("tripType")
                    .orderBy("order", true)
                    .groupBy("job")
                    .where()
                    .eq("type", OrderType.OPTIMIZED_RETURN)
                    .and()
                    .in("status", orderStatuses).queryRaw().getResults();

            // The ETA is shared across all five loops. A group without both coordinates reuses the
            // previous group's duration and distance, or the initial "0" duration when no lookup
            // has run yet.
            Eta eta = new Eta();
            eta.setDuration("0");

            for (String[] result : lmdList) {

                if (result[1] != null && result[2] != null) {
                    eta = Helper.getAnyETA(context, userModel, Double.parseDouble(result[1]), Double.parseDouble(result[2]));
                }

                // A SUM over a non-empty group always yields a number, so this parse receives
                // digits. The flag passed is true only when no row of the job has reached
                // ARRIVED_AT_STORE.
                int arrivedCount = Integer.parseInt(result[7]);
                // result[4] is the group's row count as text. The source name fills two slots, and
                // the distance comes from the same ETA lookup as the duration.
                NewOrders newOrders = new NewOrders(result[0],
                        result[3], eta.getDuration(),
                        result[6], result[4], result[5], OrderType.LMD, arrivedCount == 0, result[0], result[9], eta.getDistance(), result[10], "", result[11], null,
                        "");
                newOrdersList.add(newOrders);
            }

            for (String[] result : expressPickupList) {

                if (result[1] != null && result[2] != null) {
                    eta = Helper.getAnyETA(context, userModel, Double.parseDouble(result[1]), Double.parseDouble(result[2]));
                }

                // Same mapping as LMD. The source columns point at the store, so the ETA is
                // measured to the store.
                int arrivedCount = Integer.parseInt(result[7]);
                NewOrders newOrders = new NewOrders(result[0],
                        result[3], eta.getDuration(),
                        result[6], result[4], result[5], OrderType.EXPRESS_WITH_PICKUP, arrivedCount == 0, result[0], result[9], eta.getDistance(), result[10], "", result[11], null,
                        "");
                newOrdersList.add(newOrders);
            }

            for (String[] result : expressWithoutPickupList) {

                if (result[1] != null && result[2] != null) {
                    eta = Helper.getAnyETA(context, userModel, Double.parseDouble(result[1]), Double.parseDouble(result[2]));
                }

                // Falls back to the vendorName column when the localised source name is null.
                String vendorName = result[0] == null ? result[5] : (result[0]);

                // The arrived flag is always false here, and null takes the slot where other types
                // repeat the name. Indexes 8, 9 and 10 map goodsType, job and destZoneNameAr.
                NewOrders newOrders = new NewOrders(vendorName, result[3],
                        eta.getDuration(), result[6], result[4], result[5], OrderType.EXPRESS_WITHOUT_PICKUP, false, null, result[8], eta.getDistance(), result[9], "", result[10], null, "");
                newOrdersList.add(newOrders);
            }

            for (String[] result : optimizedDeliveryList) {

                if (result[1] != null && result[2] != null) {
                    eta = Helper.getAnyETA(context, userModel, Double.parseDouble(result[1]), Double.parseDouble(result[2]));
                }

                int arrivedCount = Integer.parseInt(result[7]);
                // Passes createdDate from index 11 and tripType from index 12, with an empty
                // string in the zone slot used by LMD.
                NewOrders newOrders = new NewOrders(result[0],
                        result[3], eta.getDuration(),
                        result[6], result[4], result[5], OrderType.OPTIMIZED_DELIVERY, arrivedCount == 0, result[0], result[9], eta.getDistance(), result[10], result[11], "", null, result[12]);
                newOrdersList.add(newOrders);
            }

            for (String[] result : optimizedReturnList) {

                if (result[1] != null && result[2] != null) {
                    eta = Helper.getAnyETA(context, userModel, Double.parseDouble(result[1]), Double.parseDouble(result[2]));
                }

                int arrivedCount = Integer.parseInt(result[7]);
                // The status of the group's chosen row, at index 11, is parsed into OrderStatus.
                // Text that names no constant throws IllegalArgumentException, which this method
                // does not catch.
                NewOrders newOrders = new NewOrders(result[0],
                        result[3], eta.getDuration(),
                        result[6], result[4], result[5], OrderType.OPTIMIZED_RETURN, arrivedCount == 0, result[0], result[9], eta.getDistance(), result[10], result[12], "", OrderStatus.valueOf(result[11]), result[13]);
                newOrdersList.add(newOrders);
            }

            return newOrdersList;
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Counts individual orders, not job groups, so the value can differ from the number of entries
     * getNewOrders returns. For example, one LMD job with three ASSIGNED rows counts 3 here but
     * yields one entry there. Optimized types are counted only when ASSIGNED. The total stays 0 if
     * any query fails.
     */
    public int getNewOrdersCount() {
        int size = 0;
        try {
            List<OrderStatus> orderStatusList = new ArrayList<>() {{
                add(OrderStatus.ASSIGNED);
                add(OrderStatus.DRIVING_TO_STORE);
                add(OrderStatus.ARRIVED_AT_STORE);
            }};

            List<OrderModel> lmdList = orderDao.queryBuilder().where().eq("type", OrderType.LMD)
                    .and()
                    .in("status", orderStatusList).query();
            List<OrderModel> expressPickupList = orderDao.queryBuilder().where().eq("type", OrderType.EXPRESS_WITH_PICKUP)
                    .and()
                    .in("status", orderStatusList).query();
            List<OrderModel> expressWithoutPickupList = orderDao.queryBuilder().where().eq("status", OrderStatus.ASSIGNED)
                    .and()
                    .eq("type", OrderType.EXPRESS_WITHOUT_PICKUP).query();

            List<OrderModel> optimizedDeliveryList = orderDao.queryBuilder().where()
                    .eq("status", OrderStatus.ASSIGNED).and().eq("type", OrderType.OPTIMIZED_DELIVERY).query();

            List<OrderModel> optimizedReturnList = orderDao.queryBuilder().where()
                    .eq("status", OrderStatus.ASSIGNED).and().eq("type", OrderType.OPTIMIZED_RETURN).query();

            size = lmdList.size() + expressPickupList.size() + expressWithoutPickupList.size() + optimizedDeliveryList.size() + optimizedReturnList.size();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return size;
    }

    public int getCountByStatusLmd(OrderStatus orderStatus) {
        try {
            // Number of LMD orders in the given status, taken from the size of the loaded list.
            return orderDao.queryBuilder()
                    .where()
                    .eq("status", orderStatus)
                    .and()
                    .eq("type", OrderType.LMD).query().size();
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int getCountByStatusExd(OrderStatus orderStatus) {
        try {

            // The two express types counted together.
            List<OrderType> orderTypeList = new ArrayList<>() {{
                add(OrderType.EXPRESS_WITH_PICKUP);
                add(OrderType.EXPRESS_WITHOUT_PICKUP);
            }};

            // Number of express orders of either type in the given status.
            return orderDao.queryBuilder()
                    .where()
                    .eq("status", orderStatus)
                    .and().in("type", orderTypeList).query().size();
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int onGoingOrderLmd() {
        try {
            // Counts LMD orders that are OUT_FOR_DELIVERY, DRIVING_TO_CUSTOMER or ARRIVED. The
            // sort by type does not change the count.
            Where<OrderModel, Integer> initialWhere = orderDao.queryBuilder().orderBy("type", true).where();
            return initialWhere.and(
                    initialWhere.or(
                            initialWhere.eq("status", OrderStatus.OUT_FOR_DELIVERY),
                            initialWhere.eq("status", OrderStatus.DRIVING_TO_CUSTOMER),
                            initialWhere.eq("status", OrderStatus.ARRIVED)),
                    initialWhere.eq("type", OrderType.LMD)
            ).query().size();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Counts express orders of either type in any of six active states. Pre-pickup states such as
     * ASSIGNED and DRIVING_TO_STORE are included, unlike the LMD count above.
     */
    public int onGoingOrderExd() {
        try {
            Where<OrderModel, Integer> initialWhere = orderDao.queryBuilder().orderBy("type", true).where();

            List<OrderType> orderTypeList = new ArrayList<>() {{
                add(OrderType.EXPRESS_WITH_PICKUP);
                add(OrderType.EXPRESS_WITHOUT_PICKUP);
            }};

            return initialWhere.and(
                    initialWhere.or(
                            initialWhere.eq("status", OrderStatus.OUT_FOR_DELIVERY),
                            initialWhere.eq("status", OrderStatus.DRIVING_TO_CUSTOMER),
                            initialWhere.eq("status", OrderStatus.ARRIVED),
                            initialWhere.eq("status", OrderStatus.DRIVING_TO_STORE),
                            initialWhere.eq("status", OrderStatus.ARRIVED_AT_STORE),
                            initialWhere.eq("status", OrderStatus.ASSIGNED)),
                    initialWhere.in("type", orderTypeList)
            ).query().size();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return 0;
    }

}
