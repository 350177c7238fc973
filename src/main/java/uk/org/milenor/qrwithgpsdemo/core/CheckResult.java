package uk.org.milenor.qrwithgpsdemo.core;

/**
 * The outcome of a secure check: a status from SecureCheck, and the matched ID and its message.
 */
public class CheckResult{
    private int status;
    private String id = null;
    private String message = null;

    public CheckResult(int status){
        this.status = status;
    }

    public void setId(String id){
        this.id = id;
    }

    public void setMessage(String message){
        this.message = message;
    }

    public int getStatus(){
        return status;
    }

    public String getId(){
        return id;
    }

    public String getMessage(){
        return message;
    }

}
