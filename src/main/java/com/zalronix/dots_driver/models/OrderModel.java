/*
 * Holds one delivery order as a flat record that ORMLite maps to the "orders" table, one column
 * for each annotated field. Because the class is Serializable, the same object can also be passed
 * around through Java serialization. Rows loaded from the database come in through the no-argument
 * constructor and are filled field by field, while code that builds an order in memory uses the
 * long constructor. Every getter and setter reads or writes its field directly, with no checks and
 * no derived values, so whatever is set is exactly what gets stored. Two flags have no column and
 * exist only in memory.
 */
package com.zalronix.dots_driver.models;

import com.zalronix.dots_driver.enums.InputMethod;
import com.zalronix.dots_driver.enums.OTPRules;
import com.zalronix.dots_driver.enums.OrderStatus;
import com.zalronix.dots_driver.enums.OrderType;
import com.zalronix.dots_driver.enums.ScanningRules;
import com.zalronix.dots_driver.enums.ScanningType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * ORMLite names each column after its field unless columnName is given, so renaming any annotated
 * field below changes the column it reads and writes in a database that already exists.
 */
@DatabaseTable(tableName = "orders")
public class OrderModel implements Serializable {
    /**
     * Static fields are not mapped to columns, so these two strings belong to the class and are
     * never stored with an order row.
     */
    public static String CASH="CASH";
    public static String CARD="CARD";

    /**
     * The primary key comes from the caller: with generatedId false, ORMLite does not assign one,
     * so every order must carry its own id before it is created. Creating a second row with an id
     * already in the table is rejected by the database as a duplicate key.
     */
    @DatabaseField(generatedId = false, id = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String barcode;
    @DatabaseField
    private String phone;
    @DatabaseField
    private String address1;
    @DatabaseField
    private String address2;
    /**
     * A primitive int, so an order without a vendor reads 0 rather than null.
     */
    @DatabaseField
    private int vendorId;
    @DatabaseField
    private String vendorName;
    @DatabaseField
    private String vendorImage;
    /**
     * This and the other coordinate fields (store, destination and source) are primitive doubles,
     * so a missing value reads as 0.0 rather than null and cannot be told apart from a real zero
     * coordinate.
     */
    @DatabaseField
    private double longitude;
    /**
     * Like vendorId, a primitive that reads 0 when no reason was set; the reason text beside it is
     * a separate column and is not looked up from the id.
     */
    @DatabaseField
    private int reasonId;
    @DatabaseField
    private String reason;
    /**
     * The "0" default only shapes the column definition when the table is created; in Java the
     * primitive already starts at 0.0.
     */
    @DatabaseField(defaultValue = "0")
    private double COD_AMT;
    @DatabaseField
    private double copAmount;
    /**
     * The flag and the two amounts above are independent columns; nothing in this class keeps
     * isCOD consistent with COD_AMT or copAmount.
     */
    @DatabaseField
    private boolean isCOD;
    @DatabaseField
    private double latitude;
    /**
     * ORMLite stores enum fields such as this one, inputMethod, type, otpRulePOD, scanningType and
     * scanningRule by constant name by default, so renaming an enum constant changes how rows that
     * are already stored are read back.
     */
    @DatabaseField
    private OrderStatus status;
    @DatabaseField
    private String zoneName;
    @DatabaseField
    private InputMethod inputMethod;
    /**
     * All date fields in this class are raw strings that are never parsed or checked here, so
     * comparing or sorting them depends entirely on the format used by whoever set them.
     */
    @DatabaseField
    private String deliveryDate;
    @DatabaseField
    private String lastDeliveredDate;
    @DatabaseField
    private String lastCalledDate;
    @DatabaseField
    private String assignedDate;
    /**
     * A primitive that starts at 0 when unset, unlike attempts just below.
     */
    @DatabaseField
    private int numberOfCalls;
    /**
     * A boxed Integer, so it stays null when no value was set; assigning getAttempts() straight to
     * an int then throws NullPointerException.
     */
    @DatabaseField
    private Integer attempts;
    @DatabaseField
    private OrderType type;
    @DatabaseField
    private String storeName;
    @DatabaseField
    private String storeNameAr;
    @DatabaseField
    private String storePhoneNumber;
    @DatabaseField
    private String storeZoneName;
    @DatabaseField
    private String storeZoneNameAr;
    @DatabaseField
    private String storeAddress;
    @DatabaseField
    private double storeLatitude;
    @DatabaseField
    private double storeLongitude;
    /**
     * The commission amount is stored apart from its type string; this class does not combine the
     * two or use the type to work anything out.
     */
    @DatabaseField
    private double driverCommission;
    @DatabaseField
    private String driverCommissionType;
    @DatabaseField
    private String details;
    @DatabaseField
    private String referenceNumber;
    @DatabaseField
    private String firstReference;
    @DatabaseField
    private String secondReference;
    /**
     * The boolean switches here start false when unset, both for a new object and for a column
     * with no stored value.
     */
    @DatabaseField
    private boolean showReference;
    @DatabaseField
    private boolean enableSignaturePOD;
    @DatabaseField
    private boolean enableConsigneeDetailsPOD;
    @DatabaseField
    private OTPRules otpRulePOD;
    /**
     * The OTP is kept as a string beside otpRulePOD; nothing here checks the code against the
     * rule.
     */
    @DatabaseField
    private String otp;
    @DatabaseField
    private String job;
    /**
     * A primitive int that defaults to 0, so an order with no value set cannot be told apart from
     * one set to 0.
     */
    @DatabaseField
    private int order;
    @DatabaseField
    private String goodsType;
    @DatabaseField
    private String destNameAr;
    @DatabaseField
    private String destNameEn;
    @DatabaseField
    private double destLatitude;
    @DatabaseField
    private double destLongitude;
    @DatabaseField
    private String destZoneNameAr;
    @DatabaseField
    private String destZoneNameEn;
    @DatabaseField
    private String destPhoneNumber;
    @DatabaseField
    private String srcNameAr;
    @DatabaseField
    private String srcNameEn;
    @DatabaseField
    private double srcLongitude;
    @DatabaseField
    private double srcLatitude;
    @DatabaseField
    private String srcZoneNameAr;
    @DatabaseField
    private String srcZoneNameEn;
    @DatabaseField
    private String srcPhoneNumber;
    @DatabaseField
    private ScanningType scanningType;
    /**
     * The validation flag, its type string and its length are three independent columns; nothing
     * here ties the length or type to the flag being true, and an unset length reads 0.
     */
    @DatabaseField
    private boolean scanningValidation;
    @DatabaseField
    private String scanningValidationType;
    @DatabaseField
    private int scanningValidationLength;
    @DatabaseField
    private ScanningRules scanningRule;
    /**
     * Defaults to 0 when unset; no lower bound is enforced.
     */
    @DatabaseField
    private int numberPackages;
    @DatabaseField
    private String createdDate;
    @DatabaseField
    private String secondPhone;
    @DatabaseField
    private String tripType;

    private boolean isChecked;

    /**
     * Same as isChecked: kept only in memory and reset to false by any database reload.
     */
    private boolean isNotPickedUp;

    /**
     * ORMLite creates each row object through this no-argument constructor and then assigns fields
     * directly, so removing it breaks loading orders from the table.
     */
    public OrderModel(){}

    /**
     * Copies each argument into the field of the same name, storing references as given, without
     * checks or copies. The parameter order does not follow the field declarations: srcLatitude
     * comes before srcLongitude, and numberPackages, scanningType and scanningRule come before the
     * scanning validation arguments. Two doubles or two Strings passed in swapped positions still
     * compile. isChecked and isNotPickedUp are not parameters and start false.
     */
    public OrderModel(int id, String name, String barcode, String phone, String address1, String address2, int vendorId, String vendorName, String vendorImage, double longitude, int reasonId, String reason, double COD_AMT, double copAmount, boolean isCOD, double latitude, OrderStatus status, String zoneName, InputMethod inputMethod, String deliveryDate, String lastDeliveredDate, String lastCalledDate, String assignedDate, int numberOfCalls, Integer attempts, OrderType type, String storeName, String storeNameAr, String storePhoneNumber, String storeZoneName, String storeZoneNameAr, String storeAddress, double storeLatitude, double storeLongitude, double driverCommission, String driverCommissionType, String details, String referenceNumber, boolean showReference, boolean enableSignaturePOD, boolean enableConsigneeDetailsPOD, OTPRules otpRulePOD, String otp, String job, int order, String goodsType, String destNameAr, String destNameEn, double destLatitude, double destLongitude, String destZoneNameAr, String destZoneNameEn, String destPhoneNumber, String srcNameAr, String srcNameEn, double srcLatitude, double srcLongitude, String srcZoneNameAr, String srcZoneNameEn, String srcPhoneNumber, int numberPackages, ScanningType scanningType, ScanningRules scanningRule, boolean scanningValidation, String scanningValidationType, int scanningValidationLength, String firstReference, String secondReference, String createdDate, String secondPhone, String tripType) {
        this.id = id;
        this.name = name;
        this.barcode = barcode;
        this.phone = phone;
        this.address1 = address1;
        this.address2 = address2;
        this.vendorId = vendorId;
        this.vendorName = vendorName;
        this.vendorImage = vendorImage;
        this.longitude = longitude;
        this.reasonId = reasonId;
        this.reason = reason;
        this.COD_AMT = COD_AMT;
        this.copAmount = copAmount;
        this.isCOD = isCOD;
        this.latitude = latitude;
        this.status = status;
        this.zoneName = zoneName;
        this.inputMethod = inputMethod;
        this.deliveryDate = deliveryDate;
        this.lastDeliveredDate = lastDeliveredDate;
        this.lastCalledDate = lastCalledDate;
        this.assignedDate = assignedDate;
        this.numberOfCalls = numberOfCalls;
        this.attempts = attempts;
        this.type = type;
        this.storeName = storeName;
        this.storeNameAr = storeNameAr;
        this.storePhoneNumber = storePhoneNumber;
        this.storeZoneName = storeZoneName;
        this.storeZoneNameAr = storeZoneNameAr;
        this.storeAddress = storeAddress;
        this.storeLatitude = storeLatitude;
        this.storeLongitude = storeLongitude;
        this.driverCommission = driverCommission;
        this.driverCommissionType = driverCommissionType;
        this.details = details;
        this.referenceNumber = referenceNumber;
        this.firstReference = firstReference;
        this.secondReference = secondReference;
        this.showReference = showReference;
        this.enableSignaturePOD = enableSignaturePOD;
        this.enableConsigneeDetailsPOD = enableConsigneeDetailsPOD;
        this.otpRulePOD = otpRulePOD;
        this.otp = otp;
        this.job = job;
        this.order = order;
        this.goodsType = goodsType;
        this.destNameAr = destNameAr;
        this.destNameEn = destNameEn;
        this.destLatitude = destLatitude;
        this.destLongitude = destLongitude;
        this.destZoneNameAr = destZoneNameAr;
        this.destZoneNameEn = destZoneNameEn;
        this.destPhoneNumber = destPhoneNumber;
        this.srcNameAr = srcNameAr;
        this.srcNameEn = srcNameEn;
        this.srcLongitude = srcLongitude;
        this.srcLatitude = srcLatitude;
        this.srcZoneNameAr = srcZoneNameAr;
        this.srcZoneNameEn = srcZoneNameEn;
        this.srcPhoneNumber = srcPhoneNumber;
        this.scanningType = scanningType;
        this.scanningValidation = scanningValidation;
        this.scanningValidationType = scanningValidationType;
        this.scanningValidationLength = scanningValidationLength;
        this.scanningRule = scanningRule;
        this.numberPackages = numberPackages;
        this.createdDate = createdDate;
        this.secondPhone = secondPhone;
        this.tripType = tripType;
    }

    /**
     * Returns the caller-supplied primary key; a freshly built object reads 0 until setId or the
     * long constructor assigns one.
     */
    public int getId() {
        return id;
    }

    /**
     * Changing the id of an order that is already stored points it at a different row on the next
     * update or create.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }



    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getReasonId() {
        return reasonId;
    }

    public void setReasonId(int reasonId) {
        this.reasonId = reasonId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getZoneName() {
        return zoneName;
    }

    /**
     * Writes the same zoneName field as setZoneName further down, so either spelling changes the
     * zone.
     */
    public void setzoneName(String zone) {
        this.zoneName = zone;
    }

    public double getCOD_AMT() {
        return COD_AMT;
    }

    public void setCOD_AMT(double COD_AMT) {
        this.COD_AMT = COD_AMT;
    }

    /**
     * Returns only the stored flag; it is not computed from COD_AMT, so a zero amount can still
     * report true.
     */
    public boolean isCOD() {
        return isCOD;
    }

    public void setCOD(boolean COD) {
        isCOD = COD;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * May return null when no status was set or the stored column is empty, so callers comparing
     * or switching on it should handle null first.
     */
    public OrderStatus getStatus() {
        return status;
    }

    public void setStatus(OrderStatus status) {
        this.status = status;
    }

    public InputMethod getInputMethod() {
        return inputMethod;
    }

    public void setInputMethod(InputMethod inputMethod) {
        this.inputMethod = inputMethod;
    }

    /**
     * Returns the string exactly as stored; an unset date is null, not an empty string.
     */
    public String getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public String getLastDeliveredDate() {
        return lastDeliveredDate;
    }

    public String getLastCalledDate() {
        return lastCalledDate;
    }

    public void setLastCalledDate(String lastCalledDate) {
        this.lastCalledDate = lastCalledDate;
    }

    public void setLastDeliveredDate(String lastDeliveredDate) {
        this.lastDeliveredDate = lastDeliveredDate;
    }

    public String getAssignedDate() {
        return assignedDate;
    }

    public void setAssignedDate(String assignedDate) {
        this.assignedDate = assignedDate;
    }

    /**
     * Returns 0 for an order whose call count was never set, the same as for an order with no
     * calls yet.
     */
    public int getNumberOfCalls() {
        return numberOfCalls;
    }

    public void setNumberOfCalls(int numberOfCalls) {
        this.numberOfCalls = numberOfCalls;
    }

    /**
     * Reads the in-memory flag only; after a reload from the database it is false whatever value
     * was set before.
     */
    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    /**
     * Like isChecked, this is not persisted, so its value lasts only as long as this object
     * instance.
     */
    public boolean isNotPickedUp() {
        return isNotPickedUp;
    }

    public void setNotPickedUp(boolean notPickedUp) {
        isNotPickedUp = notPickedUp;
    }

    /**
     * May return null, unlike the primitive counters; check before unboxing.
     */
    public Integer getAttempts() {
        return attempts;
    }

    public void setAttempts(Integer attempts) {
        this.attempts = attempts;
    }

    /**
     * Same effect as setzoneName above; both write zoneName.
     */
    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }


    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getStorePhoneNumber() {
        return storePhoneNumber;
    }

    public void setStorePhoneNumber(String storePhoneNumber) {
        this.storePhoneNumber = storePhoneNumber;
    }

    public String getStoreZoneName() {
        return storeZoneName;
    }

    public void setStoreZoneName(String storeZoneName) {
        this.storeZoneName = storeZoneName;
    }

    /**
     * Returns 0.0 when the store position was never set, which reads as a real coordinate rather
     * than a missing one.
     */
    public double getStoreLatitude() {
        return storeLatitude;
    }

    public void setStoreLatitude(double storeLatitude) {
        this.storeLatitude = storeLatitude;
    }

    public double getStoreLongitude() {
        return storeLongitude;
    }

    public void setStoreLongitude(double storeLongitude) {
        this.storeLongitude = storeLongitude;
    }

    public double getDriverCommission() {
        return driverCommission;
    }

    public void setDriverCommission(double driverCommission) {
        this.driverCommission = driverCommission;
    }

    /**
     * Null when no type was set or stored; the value is not derived from any other field.
     */
    public OrderType getType() {
        return type;
    }

    public void setType(OrderType type) {
        this.type = type;
    }

    public String getDriverCommissionType() {
        return driverCommissionType;
    }

    public void setDriverCommissionType(String driverCommissionType) {
        this.driverCommissionType = driverCommissionType;
    }

    public String getStoreNameAr() {
        return storeNameAr;
    }

    public void setStoreNameAr(String storeNameAr) {
        this.storeNameAr = storeNameAr;
    }

    public String getStoreZoneNameAr() {
        return storeZoneNameAr;
    }

    public void setStoreZoneNameAr(String storeZoneNameAr) {
        this.storeZoneNameAr = storeZoneNameAr;
    }

    public String getStoreAddress() {
        return storeAddress;
    }

    public void setStoreAddress(String storeAddress) {
        this.storeAddress = storeAddress;
    }

    public double getCopAmount() {
        return copAmount;
    }

    public void setCopAmount(double copAmount) {
        this.copAmount = copAmount;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getVendorImage() {
        return vendorImage;
    }

    public void setVendorImage(String vendorImage) {
        this.vendorImage = vendorImage;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public boolean isShowReference() {
        return showReference;
    }

    public void setShowReference(boolean showReference) {
        this.showReference = showReference;
    }

    public boolean isEnableSignaturePOD() {
        return enableSignaturePOD;
    }

    public void setEnableSignaturePOD(boolean enableSignaturePOD) {
        this.enableSignaturePOD = enableSignaturePOD;
    }

    public boolean isEnableConsigneeDetailsPOD() {
        return enableConsigneeDetailsPOD;
    }

    public void setEnableConsigneeDetailsPOD(boolean enableConsigneeDetailsPOD) {
        this.enableConsigneeDetailsPOD = enableConsigneeDetailsPOD;
    }

    /**
     * Returns the stored rule only; getOtp holds the code, and this class does not apply the rule
     * to it.
     */
    public OTPRules getOtpRulePOD() {
        return otpRulePOD;
    }

    public void setOtpRulePOD(OTPRules otpRulePOD) {
        this.otpRulePOD = otpRulePOD;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getGoodsType() {
        return goodsType;
    }

    public void setGoodsType(String goodsType) {
        this.goodsType = goodsType;
    }

    public String getDestNameAr() {
        return destNameAr;
    }

    public void setDestNameAr(String destNameAr) {
        this.destNameAr = destNameAr;
    }

    public String getDestNameEn() {
        return destNameEn;
    }

    public void setDestNameEn(String destNameEn) {
        this.destNameEn = destNameEn;
    }

    /**
     * Returns 0.0 when no destination position was set, which cannot be told apart from a real
     * zero coordinate.
     */
    public double getDestLatitude() {
        return destLatitude;
    }

    public void setDestLatitude(double destLatitude) {
        this.destLatitude = destLatitude;
    }

    public double getDestLongitude() {
        return destLongitude;
    }

    public void setDestLongitude(double destLongitude) {
        this.destLongitude = destLongitude;
    }

    public String getDestZoneNameAr() {
        return destZoneNameAr;
    }

    public void setDestZoneNameAr(String destZoneNameAr) {
        this.destZoneNameAr = destZoneNameAr;
    }

    public String getDestZoneNameEn() {
        return destZoneNameEn;
    }

    public void setDestZoneNameEn(String destZoneNameEn) {
        this.destZoneNameEn = destZoneNameEn;
    }

    public String getDestPhoneNumber() {
        return destPhoneNumber;
    }

    public void setDestPhoneNumber(String destPhoneNumber) {
        this.destPhoneNumber = destPhoneNumber;
    }

    public String getSrcNameAr() {
        return srcNameAr;
    }

    public void setSrcNameAr(String srcNameAr) {
        this.srcNameAr = srcNameAr;
    }

    public String getSrcNameEn() {
        return srcNameEn;
    }

    public void setSrcNameEn(String srcNameEn) {
        this.srcNameEn = srcNameEn;
    }

    /**
     * The source latitude comes before srcLongitude in the long constructor's parameters, the
     * reverse of their declaration order in this class.
     */
    public double getSrcLatitude() {
        return srcLatitude;
    }

    public void setSrcLatitude(double srcLatitude) {
        this.srcLatitude = srcLatitude;
    }

    public double getSrcLongitude() {
        return srcLongitude;
    }

    public void setSrcLongitude(double srcLongitude) {
        this.srcLongitude = srcLongitude;
    }

    public String getSrcZoneNameAr() {
        return srcZoneNameAr;
    }

    public void setSrcZoneNameAr(String srcZoneNameAr) {
        this.srcZoneNameAr = srcZoneNameAr;
    }

    public String getSrcZoneNameEn() {
        return srcZoneNameEn;
    }

    public void setSrcZoneNameEn(String srcZoneNameEn) {
        this.srcZoneNameEn = srcZoneNameEn;
    }

    public String getSrcPhoneNumber() {
        return srcPhoneNumber;
    }

    public void setSrcPhoneNumber(String srcPhoneNumber) {
        this.srcPhoneNumber = srcPhoneNumber;
    }

    /**
     * Reads 0 for an order whose package count was never set.
     */
    public int getNumberPackages() {
        return numberPackages;
    }

    public void setNumberPackages(int numberPackages) {
        this.numberPackages = numberPackages;
    }

    public ScanningType getScanningType() {
        return scanningType;
    }

    public void setScanningType(ScanningType scanningType) {
        this.scanningType = scanningType;
    }

    public ScanningRules getScanningRule() {
        return scanningRule;
    }

    public void setScanningRule(ScanningRules scanningRule) {
        this.scanningRule = scanningRule;
    }

    /**
     * A get prefix on a boolean, unlike the is-prefixed flags such as isShowReference, so callers
     * must use this exact name.
     */
    public boolean getScanningValidation() {
        return scanningValidation;
    }

    public void setScanningValidation(boolean scanningValidation) {
        this.scanningValidation = scanningValidation;
    }

    public String getScanningValidationType() {
        return scanningValidationType;
    }

    public void setScanningValidationType(String scanningValidationType) {
        this.scanningValidationType = scanningValidationType;
    }

    /**
     * Reads 0 when no length was set, and nothing here limits it to a positive value.
     */
    public int getScanningValidationLength() {
        return scanningValidationLength;
    }

    public void setScanningValidationLength(int scanningValidationLength) {
        this.scanningValidationLength = scanningValidationLength;
    }

    public String getFirstReference() {
        return firstReference;
    }

    public void setFirstReference(String firstReference) {
        this.firstReference = firstReference;
    }

    public String getSecondReference() {
        return secondReference;
    }

    public void setSecondReference(String secondReference) {
        this.secondReference = secondReference;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * secondPhone has no setter, so it is filled only by the long constructor or by ORMLite
     * writing the field directly when a row is loaded.
     */
    public String getSecondPhone() {
        return secondPhone;
    }

    /**
     * Returned as the raw string that was set or stored; it is not mapped to an enum the way type
     * is.
     */
    public String getTripType() {
        return tripType;
    }

    public void setTripType(String tripType) {
        this.tripType = tripType;
    }
}
