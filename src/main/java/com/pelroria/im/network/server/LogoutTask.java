/*
 * Sends one disconnect request to the server, either for a single account or for all accounts, and
 * uses LogoutResponseHandler to handle the reply.
 */
package com.pelroria.im.network.server;

import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.InvocationBasedPacketHandler;
import com.pelroria.im.util.Log;

import java.util.Hashtable;

public class LogoutTask implements Runnable {

     static final String LOG_TAG = "LogoutTask";
     private UserAccount acct;
     
     public LogoutTask() {

     }
     public LogoutTask(UserAccount acct) {
          this.acct = acct;
     }

     public void run() {
          Server server = Server.getInstance();
          Hashtable<String, String> params = new Hashtable<String, String>(1);
          // A task built without an account sends all=true; otherwise it sends only that account's
          // key, so the Hashtable holds exactly one entry.
          if (acct == null) {
               params.put("all", "true");
          }
          else {
               params.put("account", acct.getKey());
          }
          InvocationBasedPacketHandler handler = new InvocationBasedPacketHandler( 
                    new LogoutResponseHandler(), "disconnect");
          try {
               server.callSessionRequired("disconnect", params, handler, false);
          } catch (Exception e) {
               // Failures are logged and swallowed, so the task ends normally whether or not the
               // request was sent.
               if(Log.errorEnabled()) Log.e(LOG_TAG, "exception while logging out ignoring", e);
          }
          
     }

}
