/*
 * Keeps one order as a row of the ORMLite table offline_orders, together with a queued status
 * change and an optional signature. The constructor taking an OrderModel copies each order field
 * across, stamps statusDate with the current time and sets isOffline. statusUpdate and signature
 * stay null until their setters are called. Only fields marked @DatabaseField become columns, so
 * isOffline, isChecked and isNotPickedUp live in memory only. Rows that ORMLite reads back through
 * the no-arg constructor start with all three false.
 */
package com.zalronix.dots_driver.models;

import com.zalronix.dots_driver.enums.InputMethod;
import com.zalronix.dots_driver.enums.OTPRules;
import com.zalronix.dots_driver.enums.OrderStatus;
import com.zalronix.dots_driver.enums.OrderType;
import com.zalronix.dots_driver.enums.ScanningRules;
import com.zalronix.dots_driver.enums.ScanningType;
import com.zalronix.dots_driver.utilities.Helper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * ORMLite takes the table name from here and each column name from its field name, so renaming
 * this table or an annotated field leaves rows saved under the old names unread. Serializable lets
 * the whole object be Java-serialized, which covers the non-column flags too and needs every
 * non-null field value, statusUpdate included, to be serializable.
 */
@DatabaseTable(tableName = "offline_orders")
public class OfflineOrderModel implements Serializable {
    /**
     * The order id copied from OrderModel.getId(). It carries no id or generatedId flag, so
     * ORMLite treats it as an ordinary column and assigns no value of its own.
     */
    @DatabaseField
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String barcode;
    @DatabaseField
    private String phone;
    @DatabaseField
    private String destPhoneNumber;
    @DatabaseField
    private String address1;
    @DatabaseField
    private String address2;
    @DatabaseField
    private int vendorId;
    @DatabaseField
    private String vendorName;
    @DatabaseField
    private String vendorImage;
    @DatabaseField
    private double longitude;
    @DatabaseField
    private int reasonId;
    @DatabaseField
    private String reason;
    /**
     * defaultValue gives the column a default of 0 in the created table. The Java field is a
     * primitive double, so it is also 0 until the constructor copies getCOD_AMT() or setCOD_AMT is
     * called.
     */
    @DatabaseField(defaultValue = "0")
    private double COD_AMT;
    @DatabaseField
    private double copAmount;
    @DatabaseField
    private boolean isCOD;
    @DatabaseField
    private double latitude;
    /**
     * ORMLite stores enum fields by constant name by default, so renaming or removing an
     * OrderStatus constant leaves older rows holding a name that no longer maps to any constant.
     * The same holds for inputMethod, type, otpRulePOD, scanningType and scanningRule.
     */
    @DatabaseField
    private OrderStatus status;
    @DatabaseField
    private String zoneName;
    @DatabaseField
    private InputMethod inputMethod;
    @DatabaseField
    private String deliveryDate;
    @DatabaseField
    private String lastDeliveredDate;
    @DatabaseField
    private String lastCalledDate;
    @DatabaseField
    private String assignedDate;
    /**
     * An int counter copied from the order; unlike attempts it cannot be null and is 0 when never
     * set.
     */
    @DatabaseField
    private int numberOfCalls;

    private boolean isOffline;

    /**
     * In memory only, like isOffline; the OrderModel constructor does not touch it, so every new
     * or loaded instance starts false.
     */
    private boolean isChecked;

    /**
     * In memory only and never copied from OrderModel; it stays false until setNotPickedUp(true)
     * is called on this instance.
     */
    private boolean isNotPickedUp;
    /**
     * A boxed Integer, so unlike numberOfCalls it can be null, as it is after the no-arg
     * constructor until a value is set. Code that unboxes getAttempts() must allow for that.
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
     * Stored alongside firstReference and secondReference; the flag and the two values are copied
     * from the order independently of each other.
     */
    @DatabaseField
    private boolean showReference;

    @DatabaseField
    private boolean enableSignaturePOD;

    @DatabaseField
    private boolean enableConsigneeDetailsPOD;

    @DatabaseField
    private OTPRules otpRulePOD;

    @DatabaseField
    private String otp;

    @DatabaseField
    private String job;

    /**
     * Shares its name with the constructor's OrderModel parameter, which is why the constructor
     * writes it as this.order.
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
     * scanningValidation, scanningValidationType and scanningValidationLength come from the order
     * as a set and are stored exactly as received. Nothing in this class checks the length or type
     * against a scanned value.
     */
    @DatabaseField
    private boolean scanningValidation;

    @DatabaseField
    private String scanningValidationType;
    @DatabaseField
    private int scanningValidationLength;

    @DatabaseField
    private ScanningRules scanningRule;

    @DatabaseField
    private int numberPackages;

    @DatabaseField
    private String createdDate;

    @DatabaseField
    private String secondPhone;

    @DatabaseField
    private String tripType;

    /**
     * Holds the text Helper.mobileDateFormat makes from the moment the OrderModel constructor
     * runs, not a time taken from the source order. After the no-arg constructor it is null until
     * set.
     */
    @DatabaseField
    private String statusDate;
    /**
     * The status change as it is to be sent, with what the driver entered (amount, payment
     * method, consignee ID, scanned packages, note, OTP) and where; null when the order's status
     * is all there is to send.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private OrderVolleyModel statusUpdate;
    /**
     * PNG of the signature captured offline, uploaded with the queued status; null when none.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] signature;


    /**
     * Static, so neither ORMLite nor Java serialization stores it with an instance. CASH and CARD
     * each hold their own name as text and are shared by the whole class.
     */
    public static String CASH = "CASH";

    public static String CARD = "CARD";

    /**
     * ORMLite creates each loaded row through a no-arg constructor and then fills the annotated
     * fields. On its own, this one leaves every field at its Java default.
     */
    public OfflineOrderModel() {
    }

    /**
     * Copies order field by field; a field added to both classes stays at its default here until a
     * matching line is added. A null order fails with NullPointerException at the first getter.
     * statusUpdate, signature, isChecked and isNotPickedUp are not copied and keep their defaults,
     * so statusUpdate stays null unless set afterwards.
     */
    public OfflineOrderModel(OrderModel order) {
        id = order.getId();
        name = order.getName();
        barcode = order.getBarcode();
        phone = order.getPhone();
        address1 = order.getAddress1();
        address2 = order.getAddress2();
        vendorId = order.getVendorId();
        vendorName = order.getVendorName();
        vendorImage = order.getVendorImage();
        longitude = order.getLongitude();
        reasonId = order.getReasonId();
        reason = order.getReason();
        COD_AMT = order.getCOD_AMT();
        copAmount = order.getCopAmount();
        isCOD = order.isCOD();
        latitude = order.getLatitude();
        status = order.getStatus();
        zoneName = order.getZoneName();
        inputMethod = order.getInputMethod();
        deliveryDate = order.getDeliveryDate();
        lastDeliveredDate = order.getLastDeliveredDate();
        lastCalledDate = order.getLastCalledDate();
        assignedDate = order.getAssignedDate();
        numberOfCalls = order.getNumberOfCalls();
        attempts = order.getAttempts();
        // Copied as an OrderType, while tripType further down is copied as plain text.
        type=order.getType();
        storeName = order.getStoreName();
        storeNameAr = order.getStoreNameAr();
        storePhoneNumber = order.getStorePhoneNumber();
        storeZoneName = order.getStoreZoneName();
        storeZoneNameAr = order.getStoreZoneNameAr();
        storeAddress = order.getStoreAddress();
        storeLatitude = order.getStoreLatitude();
        storeLongitude = order.getStoreLongitude();
        driverCommission = order.getDriverCommission();
        driverCommissionType = order.getDriverCommissionType();
        details = order.getDetails();

        // The reference values and the flag for showing them are copied as they are, one getter
        // each.
        referenceNumber = order.getReferenceNumber();
        firstReference = order.getFirstReference();
        secondReference = order.getSecondReference();
        showReference = order.isShowReference();

        // The signature and consignee-detail switches, the OTP rule and the order's otp travel
        // with the row, so they can be read from the stored copy alone.
        enableSignaturePOD = order.isEnableSignaturePOD();
        enableConsigneeDetailsPOD = order.isEnableConsigneeDetailsPOD();
        otpRulePOD = order.getOtpRulePOD();
        otp = order.getOtp();

        job = order.getJob();
        // The this. prefix selects the int field. Written as order = order.getOrder(), the name
        // would refer to the OrderModel parameter and the line would not compile.
        this.order = order.getOrder();
        goodsType = order.getGoodsType();

        destNameAr = order.getDestNameAr();
        destNameEn = order.getDestNameEn();
        destLatitude = order.getDestLatitude();
        destLongitude = order.getDestLongitude();
        destZoneNameAr = order.getDestZoneNameAr();
        destZoneNameEn = order.getDestZoneNameEn();
        // destPhoneNumber is declared near the top of the class but is copied here with the other
        // destination fields.
        destPhoneNumber = order.getDestPhoneNumber();

        srcNameAr = order.getSrcNameAr();
        srcNameEn = order.getSrcNameEn();
        srcLongitude = order.getSrcLongitude();
        srcLatitude = order.getSrcLatitude();
        srcZoneNameAr = order.getSrcZoneNameAr();
        srcZoneNameEn = order.getSrcZoneNameEn();
        srcPhoneNumber = order.getSrcPhoneNumber();

        // Scanning settings and the package count are copied as they are, without any adjustment.
        scanningType = order.getScanningType();
        scanningValidation = order.getScanningValidation();
        scanningValidationType = order.getScanningValidationType();
        scanningValidationLength = order.getScanningValidationLength();
        scanningRule = order.getScanningRule();
        numberPackages = order.getNumberPackages();
        createdDate = order.getCreatedDate();
        secondPhone = order.getSecondPhone();
        tripType = order.getTripType();
        // Stamps the copy with the current device time through Helper.mobileDateFormat, so two
        // copies of the same order made at different moments carry different statusDate values.
        statusDate = Helper.mobileDateFormat(System.currentTimeMillis());


        // Marks this in-memory copy as offline. The flag is not a column, so a row later read back
        // from offline_orders reports false here.
        isOffline = true;
    }

    public int getId() {
        return id;
    }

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
     * Writes the same zoneName field as setZoneName further down; the two methods differ only in
     * the case of one letter.
     */
    public void setzoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public double getCOD_AMT() {
        return COD_AMT;
    }

    public void setCOD_AMT(double COD_AMT) {
        this.COD_AMT = COD_AMT;
    }

    public boolean isCOD() {
        return isCOD;
    }

    /**
     * Writes the isCOD field; the setter's name drops the is prefix that the field and the getter
     * carry.
     */
    public void setCOD(boolean COD) {
        isCOD = COD;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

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

    public int getNumberOfCalls() {
        return numberOfCalls;
    }

    public void setNumberOfCalls(int numberOfCalls) {
        this.numberOfCalls = numberOfCalls;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean isNotPickedUp() {
        return isNotPickedUp;
    }

    public void setNotPickedUp(boolean notPickedUp) {
        isNotPickedUp = notPickedUp;
    }

    /**
     * Can return null, for example on an instance from the no-arg constructor before setAttempts
     * is called.
     */
    public Integer getAttempts() {
        return attempts;
    }

    public void setAttempts(Integer attempts) {
        this.attempts = attempts;
    }

    /**
     * Has the same effect as setzoneName above.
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
     * Named get rather than is, matching the OrderModel getter the constructor reads; it returns
     * the stored boolean unchanged.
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
     * There is no setter, so secondPhone comes only from the OrderModel constructor or from
     * ORMLite. ORMLite by default writes annotated fields directly when it loads a row.
     */
    public String getSecondPhone() {
        return secondPhone;
    }

    public String getTripType() {
        return tripType;
    }

    public void setTripType(String tripType) {
        this.tripType = tripType;
    }

    /**
     * Returns the formatted text as stored; nothing here parses it back into a time.
     */
    public String getStatusDate() {
        return statusDate;
    }

    public void setStatusDate(String statusDate) {
        this.statusDate = statusDate;
    }

    /**
     * Returns the held object itself, not a copy. ORMLite deserializes it from its column when a
     * row loads, so a change to OrderVolleyModel that breaks Java serialization compatibility can
     * make older stored rows fail to load.
     */
    public OrderVolleyModel getStatusUpdate() {
        return statusUpdate;
    }

    public void setStatusUpdate(OrderVolleyModel statusUpdate) {
        this.statusUpdate = statusUpdate;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it show up in this model and
     * in what is saved next.
     */
    public byte[] getSignature() {
        return signature;
    }

    /**
     * Keeps a reference to the caller's array without copying it.
     */
    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    /**
     * True only after the OrderModel constructor runs, or after setOffline(true) is called, on
     * this same instance; anything read from the table reports false.
     */
    public boolean isOffline() {
        return isOffline;
    }

    public void setOffline(boolean offline) {
        isOffline = offline;
    }
}
