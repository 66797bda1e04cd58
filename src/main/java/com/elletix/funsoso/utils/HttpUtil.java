/*
 * Builds the JSON or form bodies for every backend call and posts them through xUtils, which
 * reports each response string to the caller's CommonCallback. Callers get one shared instance
 * from http(). Almost every method then follows the same path. It picks a URL under the api1 or
 * api2 base, starts the body with setToken or setTokenAndCityCode, adds its own keys, and
 * serializes the body with setBodyContent before posting. The token and city code come from SPUtil
 * under the keys "token" and "cityCode". Login is therefore expected to run before the other
 * calls, whose bodies otherwise carry whatever SPUtil returns for those keys.
 */
package com.elletix.funsoso.utils;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.orhanobut.logger.Logger;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Stateless apart from host, so the one shared instance can serve every screen. Each method only
 * starts a request and returns; results arrive later through the callback passed in.
 */
public class HttpUtil {

    /**
     * Filled in once by http(); every caller after that gets this same object.
     */
    private static HttpUtil instance = null;

    /**
     * Read from the system property funsoso.host once, when the single instance is built. Set the
     * property before the first http() call, because later changes never reach this field.
     */
    private final String host = System.getProperty("funsoso.host", "http://api.example/api/v2/");

    /**
     * Base for login, password, role and build picture-type calls. With a host value H, login
     * posts to H + "api1/LogIn".
     */
    public String getApi1(){
        return host+"api1/";
    }

    /**
     * Base for most business calls; for example getCities posts to host + "api2/GetCitys".
     */
    public String getApi2(){
        return host+"api2/";
    }

    /**
     * Private, so http() is the only way to get an instance.
     */
    private HttpUtil() {
    }

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public  static  HttpUtil http(){

        if(instance == null){
            // The second null check inside the class lock stops two threads that both passed the
            // first check from each building an instance.
            synchronized (HttpUtil.class){
                if(instance == null){
                    instance = new HttpUtil();
                }
            }
        }
        return instance;
    }

    //login
    public void login(String userName,String password,Callback.CommonCallback<String> commonCallback){

        // Login is the one call whose body starts from an empty object with no Token or CityCode,
        // since the token is not known yet. Uid and Pwd are the only keys sent.
        RequestParams requestParams = new RequestParams(getApi1()+"LogIn");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Uid",userName);
        jsonObject.put("Pwd",password);
        requestParams.setBodyContent(jsonObject.toJSONString());
        // xUtils runs the post and passes the raw response string to commonCallback; this method
        // returns before the response arrives.
        x.http().post(requestParams,commonCallback);
    }

    public void tasks(Context context,String city,String state,String propertyType,String zoneCode,
                      String areaId,String keyword, int index,Callback.CommonCallback<String> commonCallback){

        // Searches tasks on the api2 "Tasks5" endpoint.
        RequestParams requestParams = new RequestParams(getApi2()+"Tasks5");
        // The base object already holds Token and CityCode; the keys added below sit beside them.
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("City",city);
        jsonObject.put("State",state);
        jsonObject.put("PropertyType",propertyType);
        jsonObject.put("ZoneCode",zoneCode);
        jsonObject.put("AreaId",areaId);
        // The page index is sent as a string, for example index 3 becomes "3". Pages hold 10 rows,
        // fixed by PageSize below.
        jsonObject.put("PageIndex",""+index);
        // The keyword argument goes out under the key EstateName; getTaskList and takesList send
        // theirs as KeyWord.
        jsonObject.put("EstateName",keyword);
        jsonObject.put("PageSize","10");
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    public void getCities(Context context,Callback.CommonCallback<String> commonCallback){

        RequestParams requestParams = new RequestParams(getApi2()+"GetCitys");
        // A token-and-city-code body with no other keys is enough for this endpoint.
        JSONObject jsonObject = setTokenAndCityCode(context);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    public void getTaskList(Context context,String City,String State,String keyWord,String ZoneCode,
                            String AreaID,int index,String PropertyType,Callback.CommonCallback<String> commonCallback){

        // Posts to "Takes5", which is a different endpoint from the "Tasks5" that tasks() uses.
        RequestParams requestParams = new RequestParams(getApi2()+"Takes5");
        // 60 * 1000 = 60000 ms connect timeout, the longest set in this class; takesList uses
        // 30000 and every other call keeps the xUtils default.
        requestParams.setConnectTimeout(60 * 1000);
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("City",City);
        jsonObject.put("PageIndex",""+index);
        jsonObject.put("ZoneCode",ZoneCode);
        // The key spelling here (KeyWord, AreaID) differs from tasks() (EstateName, AreaId), so
        // keep each method's keys as they are when editing.
        jsonObject.put("KeyWord",keyWord);
        jsonObject.put("PageSize","10");
        jsonObject.put("State",State);
        jsonObject.put("AreaID",AreaID);
        jsonObject.put("PropertyType",PropertyType);

        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    //获取estate List
    public void getEstateDetailItem(Context context,String Code,String OtherValue,String ZoneName,Callback.CommonCallback<String> commonCallback){

        // Estate detail items, posted with the item Code, OtherValue and ZoneName.
        RequestParams requestParams = new RequestParams(getApi2()+"GetEstateDetail5");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("Code",Code);
        jsonObject.put("OtherValue",OtherValue);
        jsonObject.put("ZoneName",ZoneName);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    //获取build list
    public void getBuildDetailItem(Context context,String Code,String ZoneName,Callback.CommonCallback<String> commonCallback){

        // Same pattern as getEstateDetailItem, but without OtherValue.
        RequestParams requestParams = new RequestParams(getApi2()+"GetBuildDetail3");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("Code",Code);
        jsonObject.put("ZoneName",ZoneName);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }
    //获取数据项
    public void getDataItem(Context context,String Code,String OtherValue,Callback.CommonCallback<String> commonCallback){

        // Generic data item lookup keyed by Code and OtherValue.
        RequestParams requestParams = new RequestParams(getApi2()+"GetData");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("Code",Code);
        jsonObject.put("OtherValue",OtherValue);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    //获取经济公司类型
    public void getBrokerageClass(Context context,String brokerageClass,Callback.CommonCallback<String> commonCallback){

        // Brokerage class is passed through as a string without checks.
        RequestParams requestParams = new RequestParams(getApi2()+"GetBrokerageClass");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("BrokerageClass",brokerageClass);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    //获取经济公司业务类型
    public void getBrokerageType(Context context,Callback.CommonCallback<String> commonCallback){

        // Needs only Token and CityCode.
        RequestParams requestParams = new RequestParams(getApi2()+"GetBrokerageType");
        JSONObject jsonObject = setTokenAndCityCode(context);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    //按范围和位置查找，获取某地理范围内的经济公司列表
    public void searchBrokerage(Context context,String Radius,String Type,String Lat,String Lng, Callback.CommonCallback<String> commonCallback){

        // Location search: the radius, type, latitude and longitude all travel as strings, so
        // callers format the numbers themselves.
        RequestParams requestParams = new RequestParams(getApi2()+"SearchBrokerage");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("Radius",Radius);
        jsonObject.put("Type",Type);
        jsonObject.put("Lat",Lat);
        jsonObject.put("Lng",Lng);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    //获取当前经济公司详情
    public void brokerage(Context context,String brokerageId,Callback.CommonCallback<String> commonCallback){

        // Fetches one brokerage by BrokerageId.
        RequestParams requestParams = new RequestParams(getApi2()+"Brokerage");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("BrokerageId",brokerageId);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    //领取信息
    public void takeTask(Context context,String brokerageId,Callback.CommonCallback<String> commonCallback){

        // Sends the same body shape as brokerage(), but to the TakeTask endpoint.
        RequestParams requestParams = new RequestParams(getApi2()+"TakeTask");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("BrokerageId",brokerageId);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    //上传图片
    public void uploadImage(Context context,String uploadUrl,String id,File file,Callback.CommonCallback<String> commonCallback){

        // Unlike the other calls, the caller supplies the full upload URL, so neither base path is
        // added.
        RequestParams requestParams = new RequestParams(uploadUrl);
        // Uses the private overload, which adds Token as a body parameter on the request itself.
        // No JSON body is built here, and CityCode is not sent.
        setToken(context, requestParams);
        // The id rides in the query string, separate from the body parameters.
        requestParams.addQueryStringParameter("id", id);
        // The file is attached as a body parameter named "file", next to the Token parameter added
        // above.
        requestParams.addBodyParameter("file",file);
        x.http().post(requestParams,commonCallback);
    }

    //图片信息
    public void pictureInfo(Context context,String List,String brokerageId,Callback.CommonCallback<String> commonCallback){

        // List is a string argument, so any structured list must be serialized by the caller. It
        // is then embedded as a string value, not a nested array.
        RequestParams requestParams = new RequestParams(getApi2()+"PictureInfo");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("List",List);
        jsonObject.put("BrokerageId",brokerageId);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }
    //保存提交经济公司资料
    public void saveBrokerage(Context context,String brokerageId,String Tid,String City,
                              String List,String state, Callback.CommonCallback<String> commonCallback){

        // The Tid, City and State keys sit alongside the brokerage's List, mirroring
        // saveEstateDetail.
        RequestParams requestParams = new RequestParams(getApi2()+"SaveBrokerage6");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("BrokerageId",brokerageId);
        jsonObject.put("Tid",Tid);
        jsonObject.put("City",City);
        jsonObject.put("List",List);
        // The state argument is written under State; the key order in the object does not matter
        // to the server.
        jsonObject.put("State",state);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }
    //根据经济公司ID和经济公司类型获取经济目录信息
    public void getBrokerageDirectory(Context context,String brokerageId,String brokerageType,Callback.CommonCallback<String> commonCallback){

        // Both id and type strings are required by this directory lookup.
        RequestParams requestParams = new RequestParams(getApi2()+"GetBrokerageDirectory");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("BrokerageId",brokerageId);
        jsonObject.put("BrokerageType",brokerageType);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }
    //获取幢(Build)资料
    public void getBuild(Context context,String bid,Callback.CommonCallback<String> commonCallback){
        // Fetches one build by its Bid.
        RequestParams requestParams = new RequestParams(getApi2()+"GetBuild5");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("Bid",bid);
        requestParams.setBodyContent(jsonObject.toJSONString());
        x.http().post(requestParams,commonCallback);
    }

    /** 获取所有幢*/
    public void getCopyBuilds(Context context,String eid,String bid,Callback.CommonCallback<String> commonCallback){
        // Sends both the estate id (Eid) and the build id (Bid).
        RequestParams requestParams = new RequestParams(getApi2()+"GetCopyBuilds");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("Eid",eid);
        jsonObject.put("Bid",bid);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    //获取楼盘(Estate)资料
    public void getEstate(Context context,String id,Callback.CommonCallback<String> commonCallback){

        // The id argument is sent under Eid.
        RequestParams requestParams = new RequestParams(getApi2()+"GetEstate5");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("Eid",id);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }
    //根据EID获取Take实体
    public void getTake(Context context,String eid, Callback.CommonCallback<String> commonCallback){

        // Looks up the Take record by estate id.
        RequestParams requestParams = new RequestParams(getApi2()+"GetTake3");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("Eid",eid);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    // 依照楼盘分类获取楼盘照片类型
    public void picListEstate(Context context,String estateClass,Callback.CommonCallback<String> commonCallback){

        // Photo types by estate class come from api2 "PicList4", while the build variant below
        // uses api1 "PicList".
        RequestParams requestParams = new RequestParams(getApi2()+"PicList4");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("EstateClass",estateClass);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    /**
     * Build picture types are fetched from the api1 base.
     */
    public void picListBuild(Context context,String type,Callback.CommonCallback<String> commonCallback){

        RequestParams requestParams = new RequestParams(getApi1()+"PicList");
        // Starts from setToken only, so this body carries Token but no CityCode.
        JSONObject jsonObject = setToken(context);
        jsonObject.put("Type",type);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    //根据经济公司分类获取经济公司照片类型
    public void brokeragePicList(Context context,String brokerageClass,Callback.CommonCallback<String> commonCallback){

        // Photo types are chosen by the brokerage class.
        RequestParams requestParams = new RequestParams(getApi2()+"BrokeragePicList");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("BrokerageClass",brokerageClass);
        requestParams.setBodyContent(jsonObject.toJSONString());
        // 日志中不输出Token
        JSONObject logObject = new JSONObject(jsonObject);
        // setBodyContent above has already taken the serialized string, so removing Token here
        // cannot change what is sent. Keep the log block after setBodyContent.
        logObject.remove("Token");
        // Logs the body without its Token entry, to keep the token out of the log.
        Logger.i(logObject.toJSONString());
        x.http().post(requestParams,commonCallback);
    }

    //编辑选择图片
    public void picEdit(Context context,String id,String type,Callback.CommonCallback<String> commonCallback){

        // The type argument is sent under PicName, with the picture id under ID in upper case.
        RequestParams requestParams = new RequestParams(getApi2()+"PicEidt5");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("ID",id);
        jsonObject.put("PicName",type);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    //根据经济公司标识获取其需要上传照片列表信息
    public void getAgentPhotos(Context context,String brokerageId,Callback.CommonCallback<String> commonCallback) {

        // Lists the photos that a brokerage still needs to upload.
        RequestParams requestParams = new RequestParams(getApi2() + "GetAgentPhotos");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("BrokerageId", brokerageId);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams, commonCallback);
    }

    //删除经济公司照片
    public void delBrokeragePicture(Context context,String brokerageId,Callback.CommonCallback<String> commonCallback) {

        // Deletes pictures by brokerage id only; no photo id is sent.
        RequestParams requestParams = new RequestParams(getApi2() + "DelBrokeragePicture");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("BrokerageId", brokerageId);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams, commonCallback);
    }

    //获取本幢的位置信息，（查看各个幢的地理位置）
    public void getBuildMap(Context context,String bid,String eid,Callback.CommonCallback<String> commonCallback){

        // The bid and eid are sent together so the server can place this build among the estate's
        // builds.
        RequestParams requestParams = new RequestParams(getApi2()+"GetBuildMap");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("Bid",bid);
        jsonObject.put("Eid",eid);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }
    //新增楼栋
    public  void createBuild(Context context,String id,String buildName,Callback.CommonCallback<String> commonCallback){

        // Creates a new build under an estate.
        RequestParams requestParams = new RequestParams(getApi2()+"CreateBuild");
        JSONObject jsonObject = setTokenAndCityCode(context);
        // The id argument is the estate id, sent as Eid.
        jsonObject.put("Eid",id);
        jsonObject.put("BuildName",buildName);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    //新增代理人
    public void agentCreate(Context context,String id,String AgentName,String Phone,Callback.CommonCallback<String> commonCallback){

        // Adds an agent to a brokerage.
        RequestParams requestParams = new RequestParams(getApi2()+"AgentCreate");
        JSONObject jsonObject = setTokenAndCityCode(context);
        // The id argument is the parent brokerage's id, not an agent id.
        jsonObject.put("BrokerageId",id);
        jsonObject.put("AgentName",AgentName);
        jsonObject.put("Phone",Phone);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    //获取代理人信息
    public void agentInfo(Context context,String agentId,Callback.CommonCallback<String> commonCallback){

        // Fetches one agent by AgentId.
        RequestParams requestParams = new RequestParams(getApi2()+"AgentInfo");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("AgentId",agentId);
        requestParams.setBodyContent(jsonObject.toJSONString());
        x.http().post(requestParams,commonCallback);
    }

    //代理人提交
    public void saveAgent(Context context,String id,String List,Callback.CommonCallback<String> commonCallback){

        // Submits agent data; List is passed through as a pre-serialized string.
        RequestParams requestParams = new RequestParams(getApi2()+"SaveAgent");
        JSONObject jsonObject = setTokenAndCityCode(context);
        // Here the id argument is the agent id, unlike agentCreate, where id is the brokerage.
        jsonObject.put("AgentId",id);
        jsonObject.put("List",List);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    //删除代理人拍摄照片
    public void brokeragePicDel(Context context,String photoID,String picName,Callback.CommonCallback<String> commonCallback){

        // Deletes a photo by its PhotoID and PicName.
        RequestParams requestParams = new RequestParams(getApi2()+"BrokeragePicDel");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("PhotoID",photoID);
        jsonObject.put("PicName",picName);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }
    //根据楼盘对象提交楼盘照片信息
    public void estatePictureUp(Context context,String id,String list,Callback.CommonCallback<String> commonCallback){

        // Submits estate picture info.
        RequestParams requestParams = new RequestParams(getApi2()+"EstatePictureUp");
        JSONObject jsonObject = setTokenAndCityCode(context);
        // The upper-case key EID is used here, while getEstate and createBuild use Eid. The
        // server-side key case must be matched per endpoint.
        jsonObject.put("EID",id);
        jsonObject.put("List",list);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }
    //根据幢实体对象提交楼幢照片信息
    public void buildPictureUp(Context context,String eid,String bid,String list,Callback.CommonCallback<String> commonCallback){

        // Build picture submission needs both the estate id and the build id, both in upper case.
        RequestParams requestParams = new RequestParams(getApi2()+"BuildPictureUp");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("EID",eid);
        jsonObject.put("BID",bid);
        jsonObject.put("List",list);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }
    //楼幢资料提交
    public void saveBuildDetail(Context context,String bid,String list,Callback.CommonCallback<String> commonCallback){

        // Saves build details: Bid plus a pre-serialized List string.
        RequestParams requestParams = new RequestParams(getApi2()+"SaveBuildDeital6");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("Bid",bid);
        jsonObject.put("List",list);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }
    //保存提交楼盘资料
    public void saveEstateDetail(Context context,String Eid,String Tid,String City,String state,String List,Callback.CommonCallback<String> commonCallback){

        // The parameter order is (Eid, Tid, City, state, List) and every one is a String, so
        // positional mistakes will not fail to compile.
        RequestParams requestParams = new RequestParams(getApi2()+"SaveEstateDetail6");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("Eid",Eid);
        jsonObject.put("Tid",Tid);
        jsonObject.put("City",City);
        jsonObject.put("List",List);
        jsonObject.put("State",state);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }
    //根据楼幢对象和楼盘对象获取楼盘检查照片目录
    public void  getEstateDirectory(Context context,String Bid,String Eid,Callback.CommonCallback<String> commonCallback){

        // The parameters come as (Bid, Eid), the reverse of getPhotos(eid, bid). Swapped arguments
        // would still compile.
        RequestParams requestParams = new RequestParams(getApi2()+"GetEstateDirectory");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("EID",Eid);
        jsonObject.put("BID",Bid);
        requestParams.setBodyContent(jsonObject.toJSONString());
        // 日志中不输出Token
        JSONObject logObject = new JSONObject(jsonObject);
        // As in brokeragePicList, the body was serialized before this removal, so the request
        // still carries Token.
        logObject.remove("Token");
        Logger.i(logObject.toJSONString());
        x.http().post(requestParams,commonCallback);
    }

    public void  getPhotos(Context context,String eid,String bid,Callback.CommonCallback<String> commonCallback){

        // Fetches photos for an estate and build pair.
        RequestParams requestParams = new RequestParams(getApi2()+"GetPhotos");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("EID",eid);
        jsonObject.put("BID",bid);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    /**
     * Deletes one picture.
     */
    public void delPicture(Context context,String id,String type,Callback.CommonCallback<String> commonCallback){
        RequestParams requestParams = new RequestParams(getApi2()+"DelPicture");
        JSONObject jsonObject = setTokenAndCityCode(context);
        // The ID/Type pair selects which picture record goes.
        jsonObject.put("ID",id);
        jsonObject.put("Type",type);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    /**
     * Creates a brokerage from a pre-serialized List string.
     */
    public void createBrokerage(Context context,String list, Callback.CommonCallback<String> commonCallback){

        RequestParams requestParams = new RequestParams(getApi2()+"CreateBrokerage");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("List",list);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    /**
     * Password changes use the api1 base.
     */
    public void setPwd(Context context,String oldPwd,String newPwd,Callback.CommonCallback<String> commonCallback){

        // The body holds Token plus the old and new passwords, with no CityCode.
        RequestParams requestParams = new RequestParams(getApi1()+"SetPwd");
        JSONObject jsonObject = setToken(context);
        jsonObject.put("OldPwd",oldPwd);
        jsonObject.put("NewPwd",newPwd);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    /**
     * Role lookup on the api1 base; needs Token only.
     */
    public void getUserRoles(Context context,Callback.CommonCallback<String> commonCallback){

        RequestParams requestParams = new RequestParams(getApi1()+"GetUserRoles");
        JSONObject jsonObject = setToken(context);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    public void  builds1(Context context,String eid, String keyWord, int index,Callback.CommonCallback<String> commonCallback){

        // Lists the builds of an estate, page by page.
        RequestParams requestParams = new RequestParams(getApi2()+"Builds1");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("Eid",eid);
        // Build pages hold 15 rows, unlike the 10 used by the task lists.
        jsonObject.put("PageSize","15");
        jsonObject.put("PageIndex",""+index);
        jsonObject.put("KeyWord",keyWord);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    /*任务查询*/
    public void  takesList(Context context,String City, String ZoneCode,String keyWord,
                           String state,String brokerageType,int index,Callback.CommonCallback<String> commonCallback){

        // Task query endpoint "TakesList5".
        RequestParams requestParams = new RequestParams(getApi2()+"TakesList5");
        // 30 * 1000 = 30000 ms connect timeout, half of getTaskList's.
        requestParams.setConnectTimeout(30 * 1000);
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("City",City);
        jsonObject.put("PageIndex",""+index);
        jsonObject.put("ZoneCode",ZoneCode);
        jsonObject.put("KeyWord",keyWord);
        jsonObject.put("PageSize","10");
        jsonObject.put("State",state);
        jsonObject.put("BrokerageType",brokerageType);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }
    /*我的任务*/
    public void myTask(Context context,String city,String zoneCode,String state,String brokerageType,String keyWord,
                       int index,Callback.CommonCallback<String> commonCallback){

        // The signature order (city, zoneCode, state, brokerageType, keyWord, index) differs from
        // takesList, so check the argument order when switching between the two.
        RequestParams requestParams = new RequestParams(getApi2()+"MyTask5");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("KeyWord",keyWord);
        jsonObject.put("PageIndex",""+index);
        jsonObject.put("PageSize","10");
        jsonObject.put("State",state);
        jsonObject.put("City",city);
        jsonObject.put("ZoneCode",zoneCode);
        // The brokerageType argument is sent under the key BrokerageClass.
        jsonObject.put("BrokerageClass",brokerageType);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    /*经纪人列表*/
    public void agentList(Context context,String BrokerageId,String KeyWord,int index,Callback.CommonCallback<String> commonCallback){

        // Lists agents of a brokerage in pages of 15.
        RequestParams requestParams = new RequestParams(getApi2()+"AgentList");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("BrokerageId",BrokerageId);
        jsonObject.put("PageSize","15");
        jsonObject.put("PageIndex",""+index);
        jsonObject.put("KeyWord",KeyWord);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    /*删除代理人*/
    public void agentDel(Context context,String agentID,Callback.CommonCallback<String> commonCallback){

        // Removes one agent by AgentID.
        RequestParams requestParams = new RequestParams(getApi2()+"AgentDel");
        JSONObject jsonObject = setTokenAndCityCode(context);
        jsonObject.put("AgentID",agentID);
        requestParams.setBodyContent(jsonObject.toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    /**
     * Cities on duty; the body is built and serialized in one step.
     */
    public void getCityData(Context context,Callback.CommonCallback<String> commonCallback){

        RequestParams requestParams = new RequestParams(getApi2()+"GetOnDutyCitys");
        // setToken alone, so CityCode is left out of this request.
        requestParams.setBodyContent(setToken(context).toJSONString());

        x.http().post(requestParams,commonCallback);
    }

    /**
     * Overload for form-style requests such as uploadImage: it adds Token as a request body
     * parameter instead of returning a JSON object.
     */
    private void setToken(Context context, RequestParams requestParams) {
        // Reads the stored token each call, so a token saved after login is picked up without
        // rebuilding the instance.
        requestParams.addBodyParameter("Token", SPUtil.getString(context, "token"));
    }

    /**
     * The common starting body for api2 calls. It returns a new object each call, so callers can
     * add keys without touching other requests.
     */
    private JSONObject setTokenAndCityCode(Context context){

        JSONObject jsonObject = setToken(context);
        // CityCode is read fresh from SPUtil, so changing the stored city code affects the next
        // request.
        jsonObject.put("CityCode",SPUtil.getString(context,"cityCode"));
        return jsonObject;
    }

    /**
     * Starting body for token-only calls: a new JSON object holding just Token from SPUtil's
     * "token" key.
     */
    public JSONObject setToken(Context context){

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Token",SPUtil.getString(context,"token"));
        return jsonObject;
    }
}
