/*
 * Long-polls a message service over HTTP on its own thread and hands each received JSON message to
 * a subclass through doInBackground. run loops while the alive flag is set. Each pass posts a form
 * with type get, the task name and the current session id, then sleeps for the interval unless the
 * reply says more messages remain. The main app uses the default requester and session, while any
 * other app uses those registered under its app name. cancel clears the flag and sends a
 * disconnect message.
 */
package fox.core.plugins.comm;

import fox.core.comm.Session;
import fox.core.comm.SessionManager;
import fox.core.comm.http.HttpRequester;
import fox.core.comm.http.HttpResponse;
import fox.core.util.JsonHelper;
import fox.ninetales.engine.FXAppType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MsgServiceTask extends Thread{

    private static Logger logger = LoggerFactory.getLogger(MsgServiceTask.class);


    /**
     * volatile so that cancel, called from another thread, stops the polling loop at its next
     * check.
     */
    private volatile boolean alive=true;
    private String url;
    private String name;
    private int interval;
    private String id;
    private String appName;
    private FXAppType appType;


    public MsgServiceTask(String appName,FXAppType appType,String url,String name,int interval){
        this.url = url;
        this.name = name;
        // Zero or negative intervals default to 10000 milliseconds of sleep between polls.
        if(interval<=0)
            interval=10000;
        this.interval = interval;
        alive=true;
        this.appName=appName;
        this.appType=appType;
    }


    
    protected HttpRequester getHttpRequester(){
        if(FXAppType.MAIN_APP.equals(appType))
            return HttpRequester.getDefault();
        else
            return HttpRequester.get(appName);
    }

    protected Session getSession(){
        if(FXAppType.MAIN_APP.equals(appType))
            return SessionManager.getInstance().getDefault(false);
        else
            return SessionManager.getInstance().get(appName,false);
    }


    public String getMsgServiceId(){
        return id;
    }


    /**
     * Returns null on a non-200 status or on any exception, so callers treat both cases as no
     * message.
     */
    private JSONObject sendMessage(String type){
        Map<String,String> header=new HashMap<String,String>();
        header.put("Content-Type", "application/x-www-form-urlencoded");
        Map<String,String> data=new HashMap<String,String>();
        data.put("_$type", type);
        data.put("_$name", name);
        Session session=getSession();
        if(session!=null)
            data.put("_$sessionid", session.getId());
        
        try {
            HttpRequester httpRequester=getHttpRequester();
            HttpResponse response =httpRequester.send(url,header,data, "UTF-8",-1,true);
            if(response.code!=200){
                return null;
            }
            return JsonHelper.parser(response.getDataAsString());
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            return null;
        }
    }

    public final void run(){
        while(alive){
            try {
                JSONObject jsonData=sendMessage("get");
                if(jsonData!=null){
                    String msgType=JsonHelper.getValue(jsonData,"msgType","");
                    if("#heart".equalsIgnoreCase(msgType)){
                        // heartbeat only, nothing to deliver
                    }else if("#info".equalsIgnoreCase(msgType)){
                        // An #info reply carries the service id in its content field, later
                        // returned by getMsgServiceId.
                        id=JsonHelper.getValue(jsonData,"content","");
                        doInBackground(name,jsonData);

                    }else{
                        // For example, remaining 3 makes the loop skip the sleep and poll again at
                        // once, while 0 or a missing field sleeps first.
                        int remaining= JsonHelper.getValueAsInt(jsonData,"remaining",0);
                        doInBackground(name,jsonData);
                        // more messages pending: poll again without waiting
                        if(remaining>0)
                            continue;
                    }
                }

                Thread.sleep(interval);
            } catch (Exception e) {
                // Exceptions, including those from doInBackground or an interrupted sleep, are
                // logged, and the loop keeps running while alive is set.
                logger.error(e.getMessage(),e);
            }
        }
    }

    public void cancel(){
        // The disconnect request is sent on the calling thread. The polling thread may finish its
        // current request or sleep before it sees the flag.
        alive=false;
        sendMessage("disconnect");
    }

    protected abstract void doInBackground(String name,JSONObject jsonData);

}
