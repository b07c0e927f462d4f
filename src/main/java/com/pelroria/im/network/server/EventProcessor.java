/*
 * Turns server output into application callbacks on background threads. Each queued object is
 * wrapped in its own EventProcessor runnable by addEvent, and run picks a handler by the object's
 * runtime type; most handlers forward the event to the single static Listener set through
 * registerListener, and those that check for a listener drop the event when none is set. A
 * CallbackResult carries a server packet: doParseCallback checks its response code, walks the XML
 * body stanza by stanza, and queues most parsed items back through addEvent as new events,
 * batching consecutive contact elements. A failing packet leads to a relogin attempt or stops the
 * server, while a failure while handling any other event is only logged.
 */
package com.pelroria.im.network.server;

import com.android.vending.licensing.Policy;
import com.pelroria.im.PelroriaIM;
import com.pelroria.im.PelroriaParams;
import com.pelroria.im.InvalidLicenseKeyException;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.ads.AdManager;
import com.pelroria.im.events.AccountPropertyEvent;
import com.pelroria.im.events.AccountStatusChangeEvent;
import com.pelroria.im.events.AccountsDisconnectedOnErrorEvent;
import com.pelroria.im.events.BuddyIconEvent;
import com.pelroria.im.events.ContactEvent;
import com.pelroria.im.events.SendMessageStateEvent;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.ChatRoomEvent;
import com.pelroria.im.model.ChatRoomInvite;
import com.pelroria.im.model.FileTransferRequest;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.License;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.ConnectionEvent;
import com.pelroria.im.network.JTExceptionInfo;
import com.pelroria.im.network.Packet;
import com.pelroria.im.network.ParserUtils;
import com.pelroria.im.network.UnexpectedResponseCodeException;
import com.pelroria.im.network.XmlConstants;
import com.pelroria.im.storage.MessageDataSource;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EventProcessor implements Runnable, XmlConstants {

    /**
     * Receiver of the events this class forwards; its methods are called from run, so they execute
     * on the thread that PelroriaIM.runOnBackgroundThread supplies, not on the thread that called
     * addEvent.
     */
    public interface Listener {
        public void accountsDisconnected(AccountsDisconnectedOnErrorEvent ev);
        public void accountConnected(UserAccount uiAccount);
        public void accountDisconnected(UserAccount uiAccount);

        public void accountStatusChangesReceived(AccountStatusChangeEvent[] updates);

        public void contactAddEventReceived(BuddyAccount contact, String profileMessage);

        public void contactRemoveEventReceived(BuddyAccount contact);

        public void contactRemovedEventReceived(BuddyAccount contact);

        public void contactChangesReceived(BuddyAccount[] updates);
        public void buddyIconEventsReceived(BuddyIconEvent[] updates);

        public void instantMessageReceived(InstantMessage im);

        public void chatRoomInviteReceived(ChatRoomInvite invite);

        public void fileTransferRequestReceived(FileTransferRequest rqst);

        public void chatRoomEventReceived(ChatRoomEvent event);

        public void accountPropertyChanged(AccountPropertyEvent ev);
    }

    /**
     * Single receiver shared by every EventProcessor instance; registerListener overwrites it, and
     * each run reads it without synchronization.
     */
    static Listener listener;

    /**
     * Holder for a server reply waiting to be parsed. doParseCallback reads pkt and runs
     * onParseSuccessful, and only the packet constructor sets those two; the other constructor
     * stores the encrypted flag and the raw bytes instead.
     */
    static class CallbackResult {
        Packet pkt;
        private Runnable onParseSuccessful;

        boolean encrypted;
        byte[] rawBytes;

        CallbackResult(boolean encrypted, byte[] raw) {
            this.encrypted = encrypted;
            this.rawBytes = raw;
        }

        CallbackResult(Packet pkt, Runnable onParseSuccessful) {
            this.pkt = pkt;
            this.onParseSuccessful = onParseSuccessful;
        }
    }

    /**
     * The one event this runnable handles; its runtime type alone selects the branch in run.
     */
    final Object toProcess;
    public EventProcessor(Object o) {
        toProcess = o;
    }

    /**
     * Tests the instanceof branches in order, so the first match wins, and logs any type it does
     * not list as not configured. Any Throwable is caught and logged, so a failing event does not
     * propagate to the thread that runs it.
     */
    @Override
    public void run() {
        if (Log.debugEnabled()) {
            Log.d("EventProcessor", "runEventProcessing current thread:" + Thread.currentThread() + " toProcess:" + toProcess);
        }
        try {
            if (toProcess instanceof CallbackResult ) {
                doParseCallback((CallbackResult) toProcess);
            } else if (toProcess instanceof AccountStatusChangeEvent[]) {
                processAccountStatusChangeEvents((AccountStatusChangeEvent[])toProcess);
            } else if (toProcess instanceof BuddyAccount[]) {
                processContactEvents((BuddyAccount[])toProcess);
            } else if (toProcess instanceof BuddyIconEvent[]) {
                processBuddyIconEvents((BuddyIconEvent[])toProcess);
            } else if (toProcess instanceof ConnectionEvent) {
                handleConnectionEvent((ConnectionEvent)toProcess);
            }  else if (toProcess instanceof InstantMessage) {
                processMessageEvent((InstantMessage)toProcess);
            } else if (toProcess instanceof ChatRoomInvite) {
                processChatRoomInvite((ChatRoomInvite)toProcess);
            }  else if (toProcess instanceof ChatRoomEvent) {
                processChatRoomEvent((ChatRoomEvent)toProcess);
            } else if (toProcess instanceof String[]) {
                // A String[] event comes from an "i" element as {name, value}: index 0 is the key
                // and index 1 the value.
                String[] info = (String[])toProcess;
                processInfoUpdated(info[0], info[1]);
            }  else if (toProcess instanceof SendMessageStateEvent) {
                processMessageStateEvent((SendMessageStateEvent)toProcess);
            } else if (toProcess instanceof ConnectionState) {
                processConnectionState((ConnectionState) toProcess);
            }
            else if(toProcess instanceof AccountsDisconnectedOnErrorEvent){
                processAccountsDisconnected((AccountsDisconnectedOnErrorEvent)toProcess);            
            } else if (toProcess instanceof AccountPropertyEvent){
                processAccountPropertyEvent((AccountPropertyEvent) toProcess);
            } else if (toProcess instanceof InvalidLicenseKeyException) {
                //notify again
                for (UserAccount account: User.getInstance().getAllUserAccounts()) {
                    // Each user account gets its own ACCOUNT_DATA_CHANGED notification, posted
                    // with this processor as the sender.
                    NotificationCenter.sharedCenter().postNotification(Notifiable.Type.ACCOUNT_DATA_CHANGED, this, account);
                }
            }  else if (toProcess instanceof FileTransferRequest) {
                processFileTransferRequest((FileTransferRequest) toProcess);

            } else if (toProcess instanceof ContactEvent){
                processContactEvents( (ContactEvent) toProcess);
            }
            else {
                Log.e("EventProcessor", "event processing for event " + toProcess
                                        + " not configured");
            }
        } catch (Throwable t) {
            if (Log.errorEnabled()) {
                Log.e("EventProcessor", "failed to process event: " + toProcess, t);
            }
        }
    }

    private void processFileTransferRequest(FileTransferRequest fileTransferRequest) {
        if (listener != null) {
            listener.fileTransferRequestReceived(fileTransferRequest);
        }
    }

    /**
     * handleConnectionEvent also calls this directly, so an error disconnect reaches the listener
     * in the same run as its accountDisconnected call.
     */
    private void processAccountsDisconnected(AccountsDisconnectedOnErrorEvent event){

        if(listener != null){
            listener.accountsDisconnected(event);
        }
    }

    private void processAccountPropertyEvent(AccountPropertyEvent event){
        if(listener != null){
            listener.accountPropertyChanged(event);
        }
    }

    /**
     * Only saves the state; no listener is told about it.
     */
    private void processConnectionState(ConnectionState state) {
        ConnectionState.saveConnectionState(state);
    }

    /**
     * The new state is applied and the message persisted before any failure is reported, so the
     * stored message already shows SendFailed when fireExceptionOccured runs. An exception is
     * reported only for SendFailed with an attached exception; other states, or a failure without
     * one, are saved without reporting.
     */
    private void processMessageStateEvent(SendMessageStateEvent event) {
        InstantMessage.OutgoingMessageState state  = event.getState();
        InstantMessage msg          = event.getMessage();
        msg.setOutgoingMessageState(state, true);
        MessageDataSource.saveMessage(msg);
        if (state == InstantMessage.OutgoingMessageState.OutgoingMessageStateSendFailed && event.getException() != null) {
            Server.getInstance().fireExceptionOccured(new JTExceptionInfo(event.getException()));
        }
    }

    /**
     * Applies one server info pair. Keys are matched case-sensitively except supportsdetachforall
     * and pushtokenexpired, and an unknown key does nothing. After each license change the license
     * is written back with setLicense so the policy holds the updated copy.
     */
    private void processInfoUpdated(String key, String value) {        
        Server server = Server.getInstance();
        if ("clientkey".equals(key)) {
            // The client key is replaced only when the value is not blank after trimming and
            // differs from the key in PelroriaParams; a blank or equal value leaves the license as
            // it is.
            if (TextUtils.isNotEmptyTrimmed(value)
                    && !value.equals(PelroriaParams.getInstance().getClientKey())) {
                Policy policy = PelroriaIM.getInstance().getPolicy();
                License license = policy.getLicense();
                license.setClientKey(value);
                policy.setLicense(license);
            }
            Log.e("EventProcessor", "NOT IMPLEMETED CLIENT KEY HERE key :" + key + ",value:" + value);
        } else if ("keytype".equals(key)) {
            Policy policy = PelroriaIM.getInstance().getPolicy();
            License license = policy.getLicense();
            // With no license yet, the type is dropped rather than stored.
            if (license != null) {
                license.setLicenseType(value);
                policy.setLicense(license);
                if (Log.infoEnabled())  Log.i("EventProcessor", "GOT NEW LICENSE TYPE " + value);
            }
        } else if ("timeout".equals(key)) {
            // The -1 passed to Util.toInt marks a value to ignore: the timeout is set only for a
            // result other than -1, so "300" gives setSessionTimeout(300), logged as 300 seconds.
            int timeOut = Util.toInt(value, -1);
            if (timeOut != -1) {    
                server.setSessionTimeout(timeOut);
                if (Log.infoEnabled())  Log.i("EventProcessor", "GOT SESSION TIME OUT VAL  " + timeOut + " seconds");
            }
        }   else if ("ads".equals(key)) {                                       
            // Only the exact string "1" turns server ads on; any other value turns them off.
            AdManager.getInstance().setServerFlagShowAds(value.equals("1"));                                                  
        }   else if ("adwhirlroot".equals(key) || "adwurl".equals(key)) {
            // Two key names are accepted for the same setting here, and likewise for the key
            // below.
            AdManager.getInstance().setAdwhirlUrl(value);                                                  
        }   else if ("adwhirlappid".equals(key) || "adwid".equals(key)) {
            AdManager.getInstance().setAdwhirlKey(value);                                                  
        } else if ("expirationtime".equals(key)) {
            Policy policy = PelroriaIM.getInstance().getPolicy();
            License license = policy.getLicense();
            if (license != null){
                // Long.parseLong throws on a non-numeric value; run catches and logs the
                // exception, and the stored expiration stays unchanged.
                license.setExpirationTime(Long.parseLong(value));                
                policy.setLicense(license);
            }
        } else if ("ost".equals(key)) {
            // Stopping is skipped when not logged in, so this key has no effect before login.
            if (server.isLoggedIn()) {
                server.stopServer(null);
            }
        } else if("c2dmSenderId".equals(key)){
            PelroriaParams params = PelroriaParams.getInstance();
            // The sender id is stored only when it changed, but C2DM preparation runs either way.
            if(!value.equals(params.getC2DMSender())){
                params.setC2DMSender(value);
            }
            PelroriaIM.getInstance().prepareForC2DM();
        } else if ("supportsdetachforall".equalsIgnoreCase(key)){
            PelroriaIM.getInstance().prepareForC2DM();
        } else if ("pushtokenexpired".equalsIgnoreCase(key)){
            // The expiry is recorded at once; the request for a new token is posted to the app
            // handler to run later instead of running on this thread.
            final PelroriaIM app = PelroriaIM.getInstance();
            app.pushTokenExpired();
            app.getHandler().postDelayed(new Runnable(){
                @Override
                public void run(){                   
                    app.prepareForC2DM();
                }                
            }, 5 * 1000); // wait 5 secs after server sent push token expired before asking for a new token

        }
    }

    /**
     * Runs on a background thread through run, or on the caller's thread through runEvent. The
     * response code is checked before a parser is opened, and onParseSuccessful runs only if the
     * whole body parsed without throwing. A bad response code first tries a relogin and stops the
     * server only if that fails; any other exception, including XML errors from the stanza
     * readers, stops the server at once.
     */
    private static void doParseCallback(CallbackResult callbackResult) {
        Server server = Server.getInstance();
        XmlPullParser parser = null;
        Packet pkt   = callbackResult.pkt;
        try {
            pkt.validateResponseCodeOK();
            parser = pkt.openParser();
            doParseCallback(parser);
            callbackResult.onParseSuccessful.run();
        } catch (UnexpectedResponseCodeException uce) {
			if (Log.errorEnabled()) {
                    Log.e("EventProcessor","UnexpectedResponseCodeException on parse call back: ");
            }		
			boolean success = server.tryReloginOnInvalidResponseCode(uce);
			if (!success) {
				server.stopOnError(uce);
			}                              	
		} catch (Exception e) {
            if (Log.errorEnabled()) {
                Log.e("EventProcessor", "Unexpected Exception Occurred in ParseCallback", e);
            }
            server.stopOnError(e);
        }
    }

    /**
     * Reads one body element whose children are stanzas. Every branch must leave the parser on the
     * closing tag of its element, because the following parser.next() then moves to the next
     * sibling, and the loop ends at the first END_TAG it sees, which must be </body>. Text between
     * stanzas is skipped, since only START_TAG events are examined.
     */
    private static void doParseCallback(XmlPullParser parser)
                                             throws XmlPullParserException, IOException {
        // nextTag skips leading whitespace and throws on any other content, so body must be the
        // first element.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "body");
        boolean endToken = false;
        int evtType = parser.next();

        //Holds current processing contacts or buddy icon events, it's used
        // to collect all contacts parsed so fireContactUpdates and fireBuddyIconUpdates can be
        // fired once as a whole collection
        ArrayList<BuddyAccount> contacts = new ArrayList<BuddyAccount>();
        ArrayList<BuddyIconEvent> buddyIconEvents = new ArrayList<BuddyIconEvent>();

        Server server = Server.getInstance();
        while (evtType != XmlPullParser.END_TAG) {
            if (evtType == XmlPullParser.START_TAG) {
                String tagName = parser.getName();

                if (Log.verboseEnabled()) {
                    Log.v("EventProcessor", "Parsing stanza, id=" + parser.getAttributeValue(null, "i"));
                }
                
                // only contact events should be grouped
                // so any other events breaks the grouping
                if(!"c".equals(tagName) && !contacts.isEmpty()){
                    // Example: the stanzas c, c, m, c queue a batch of two contacts with their
                    // icon events before the message is read; the last contact is queued by the
                    // final flush after the loop.
                    fireContactUpdates(contacts);
                    fireBuddyIconUpdates(buddyIconEvents);
                    contacts.clear();
                    buddyIconEvents.clear();
                }
                
                if ("to".equals(tagName)) {
                    //means nothing for client at the moment, skip
                    parser.nextTag();
                    // The element is expected to be empty: nextTag must land on its own end tag,
                    // or require throws.
                    parser.require(XmlPullParser.END_TAG, null, "to");
                } else if ("cn".equals(tagName)) {
                    ConnectionEvent evt = ParserUtils.readConnectionEvent(parser);
                    addEvent(evt);
                } else if ("c".equals(tagName)) {
                    // Contacts are not queued here; they wait in the batch until a different
                    // stanza or the end of the body flushes them.
                    BuddyAccount buddy = ParserUtils.readContact(parser);
                    contacts.add(buddy);

                    // check if the buddy has icon event
                    String iconHash = buddy.getProperty("buddyIconHash");
                    // An icon carried inside a contact becomes a separate BuddyIconEvent in the
                    // icon batch; the icon data may be null when only a hash property is present.
                    if (iconHash != null){
                        String iconData = buddy.getProperty("buddyIconData");
                        BuddyIconEvent buddyIconEvt = new BuddyIconEvent(buddy.getUserAccount(), buddy.getUsername(), iconHash, iconData);                        
                        buddyIconEvents.add(buddyIconEvt);
                        //we need to remove buddyIconHash from properties as it is already set on BuddyIconEvent
                        buddy.removeExtendedProperty("buddyIconHash");
                        buddy.removeExtendedProperty("buddyIconData");
                    }
                } else if("bi".equals(tagName)){
                    BuddyIconEvent buddyIconEvent = ParserUtils.readIconEvent(parser);
                    // A standalone icon element is queued immediately as a one-element array
                    // instead of joining the batch.
                    addEvent(new BuddyIconEvent[]{buddyIconEvent});
                }
                else if("ce".equals(tagName)) {
                    addEvent( ParserUtils.readContactEvent(parser));  
                }
                else if("ri".equals(tagName)){
                    ChatRoomInvite invite = ParserUtils.readRoomInvite(parser);
                    addEvent(invite);
                } else if("re".equals(tagName)){
                    ChatRoomEvent crEvent = ParserUtils.readChatRoomEvent(parser);
                    addEvent(crEvent);
                } else if ("ap".equals(tagName)){
                    AccountPropertyEvent apEvent = ParserUtils.readAccountProperty(parser);
                    addEvent(apEvent);
                } else if ("m".equals(tagName)) {
                    InstantMessage msg = ParserUtils.readMessage(parser);
                    addEvent(msg);
                } else if ("i".equals(tagName)) {
                    // The name attribute must be read before nextText, which moves the parser to
                    // the end tag.
                    String name = parser.getAttributeValue(null, "n");
                    String value = parser.nextText();
                    parser.require(XmlPullParser.END_TAG, null, "i");
                    if (Log.debugEnabled()) {
                        Log.d("EventProcessor", "info, name=" + name + ", value=" + value);
                    }
                    // Queued as a String[] so that run routes it to processInfoUpdated.
                    addEvent(new String[] { name, value });
                } else if ("s".equals(tagName)) {
                    // Status changes are queued as an array event and reach the listener through
                    // processAccountStatusChangeEvents.
                    fireAccountStatusChangesReceived(ParserUtils.readAccountStatusChange(parser));
                } else if ("e".equals(tagName)) {
                    // An end token removes all logged-in accounts once the flag is checked after
                    // the next parser step.
                    parser.nextText();
                    parser.require(XmlPullParser.END_TAG, null, "e");
                    endToken = true;
                } else if ("ir".equals(tagName)) {
                    //should not happen
                    parser.nextText();
                } else if ("ft".equals(tagName)) {
                    FileTransferRequest rqst = ParserUtils.readFileTransferRequest(parser);
                    Log.e("EventProcessor", "FileTransfer Request received:" + rqst);
                    addEvent(rqst);
                } else {
                    // Any other element goes to handleUnexpectedTag, which has to leave the parser
                    // on that element's end tag for the loop to stay aligned.
                    ParserUtils.handleUnexpectedTag(parser, tagName);
                }
            }

            if (Log.verboseEnabled()) {
                Log.v("EventProcessor", "next stanza " + Thread.currentThread());
            }

            // Moves past the closing tag just handled; the end-token check below depends on this
            // step.
            evtType = parser.next();

            // The end token counts only if </body> follows it directly. Otherwise the flag is
            // cleared and parsing continues, and no account is removed.
            if (endToken) {
                try {
                    parser.require(XmlPullParser.END_TAG, null, "body");
                    // After the removal the current event is </body>, so the loop ends on its next
                    // check.
                    server.removeAllLoggedInAccounts();
                } catch (XmlPullParserException e) {
                    if (Log.errorEnabled()) {
                        Log.e("EventProcessor", "out of order end token received, ignoring...");
                    }
                    endToken = false;
                }
            }
        }

        // Flushes the contacts and icons still batched when the body ended; the fire methods queue
        // nothing for an empty list.
        fireContactUpdates(contacts);
        contacts.clear();
        fireBuddyIconUpdates(buddyIconEvents);
        buddyIconEvents.clear();
        if (Log.verboseEnabled()) {
            Log.v("EventProcessor", "end tag");
        }

        // Confirms that the END_TAG that stopped the loop is the body's own.
        parser.require(XmlPullParser.END_TAG, null, "body");
    }



    /**
     * A connected event forwards only accountConnected. A disconnected event forwards
     * accountDisconnected and, if it carries an error, also an AccountsDisconnectedOnErrorEvent
     * holding just that account and the event's error.
     */
    private void handleConnectionEvent(ConnectionEvent evt) {
        if (evt.isConnected()) {
            if (listener != null) {
                listener.accountConnected(evt.getAccount());
            }
        } else {
            if (listener != null) {
                listener.accountDisconnected(evt.getAccount());
            }
            //if disconnected event has error, inform to UI
            if(evt.isError()){
                ArrayList<UserAccount> accountsDisconnected = new ArrayList<UserAccount>(1);
                accountsDisconnected.add(evt.getAccount());
                AccountsDisconnectedOnErrorEvent disconnectedEvt = new AccountsDisconnectedOnErrorEvent(accountsDisconnected, evt.getError());
                processAccountsDisconnected(disconnectedEvt);
            }            
        }
    }

    /**
     * An empty list queues nothing; otherwise the list is copied into an array of the exact size
     * so that run sees an AccountStatusChangeEvent[].
     */
    private static void fireAccountStatusChangesReceived(ArrayList<AccountStatusChangeEvent> statusChangeEvents) {
       if (statusChangeEvents.size() == 0) {
           return;
       }
       AccountStatusChangeEvent[] statusEventArray = new AccountStatusChangeEvent[statusChangeEvents.size()];
       EventProcessor.addEvent(statusChangeEvents.toArray(statusEventArray));
    }
    /**
     * Wraps one change in a one-element array so that it takes the same array path through run.
     */
    private static void fireAccountStatusChangesReceived(AccountStatusChangeEvent statusChangeEvent) {
        EventProcessor.addEvent(new AccountStatusChangeEvent[]{statusChangeEvent});
    }

    private void  processAccountStatusChangeEvents(AccountStatusChangeEvent[] statusEventArray) {
        if (Log.verboseEnabled()) {
            Log.v("EventProcessor", "processAccountStatusChangeEvents received statusEventArray:" + statusEventArray.length 
            		+ " and listener is " + listener);
        }

        // Empty arrays are not forwarded to the listener.
        if (listener != null && statusEventArray.length > 0) {
            listener.accountStatusChangesReceived(statusEventArray);
        }
    }
    private void processContactEvents (BuddyAccount[] buddyAccountArray) {

        if (Log.verboseEnabled()) {
            Log.v("EventProcessor", "processContactEvents received buddyAccountArray:" + buddyAccountArray.length
                    + " and listener is " + listener);
        }

        if (listener != null && buddyAccountArray.length > 0) {
            listener.contactChangesReceived(buddyAccountArray);
        }
    }

    private void processBuddyIconEvents(BuddyIconEvent[] buddyIconEvents) {
        if (Log.verboseEnabled()) {
            Log.v("EventProcessor", "processContactEvents received buddyIconEvents:" + buddyIconEvents.length
                    + " and listener is " + listener);
        }

        // Unlike the status and contact handlers, this one has no length check; the icon arrays
        // this class queues hold at least one element.
        if (listener != null) {
            listener.buddyIconEventsReceived(buddyIconEvents);
        }

    }
    /**
     * The kinds are tested in the order add request, remove request, removed, so the first true
     * flag decides; a ContactEvent with no flag set is only logged.
     */
    private void processContactEvents(ContactEvent contactEvent){
        if (contactEvent.isAddRequest()){
        	if (Log.debugEnabled()) {
        		Log.d("EventProcessor", "processContactEvents, Add Buddy received for " +
        				contactEvent.getContact().getUsername() + " and listener is " + listener);
        	}
            listener.contactAddEventReceived(contactEvent.getContact(), contactEvent.getMessage());
        } else if (contactEvent.isRemoveRequest()){
            if (Log.debugEnabled()) {
                Log.d("EventProcessor", "processContactEvents, Remove Buddy received for " +
                                contactEvent.getContact().getUsername() + " and listener is " + listener);
            }
            listener.contactRemoveEventReceived(contactEvent.getContact());
        } else if (contactEvent.isRemovedEvent()){
            if (Log.debugEnabled()) {
                Log.d("EventProcessor", "processContactEvents, Removed Buddy received for " +
                                contactEvent.getContact().getUsername() + " and listener is " + listener);
            }
            listener.contactRemovedEventReceived(contactEvent.getContact());
        } else {
            Log.e("EventProcessor", "processContactEvents not implemented");
        }
    }

    private void processMessageEvent(InstantMessage instantMessage) {
        if (listener != null) {
            listener.instantMessageReceived(instantMessage);
        }        
    }

    private void processChatRoomInvite(ChatRoomInvite invite) {
        if (listener != null) {
            listener.chatRoomInviteReceived(invite);
        }
    }

    private void processChatRoomEvent(ChatRoomEvent event) {
        if (listener != null) {
            listener.chatRoomEventReceived(event);
        }
    }

    /**
     * A null or empty list queues nothing, which lets the flushes in doParseCallback call this
     * without checking first.
     */
    private static void fireBuddyIconUpdates(ArrayList<BuddyIconEvent> buddyIconUpdates) {
        if (Log.debugEnabled()) {
            Log.d("EventProcessor", "buddyIconUpdates :" + buddyIconUpdates);
        }
        if(buddyIconUpdates == null || buddyIconUpdates.size() == 0){
            return;
        }
        BuddyIconEvent[] biArray = new BuddyIconEvent[buddyIconUpdates.size()];
        EventProcessor.addEvent(buddyIconUpdates.toArray(biArray));
    }

    /**
     * contacts must not be null, since its size is read for the log before the empty check.
     */
    private static void fireContactUpdates(ArrayList<BuddyAccount> contacts) {
        if (Log.debugEnabled()) {
            Log.d("EventProcessor", "contactUpdates :" + contacts.size());
        }
        if(contacts.size() == 0){
            return;
        }
        BuddyAccount[] contactArray = new BuddyAccount[contacts.size()];
        EventProcessor.addEvent(contacts.toArray(contactArray));
    }

    /**
     * Each call wraps the object in a new EventProcessor and hands it to PelroriaIM's background
     * runner, so the caller returns before the event is processed.
     */
    public static void addEvent(Object toProcess) {
        if (Log.debugEnabled()) {
            Log.d("EventProcessor", "addEvent, event=" + toProcess);
        }

        PelroriaIM.getInstance().runOnBackgroundThread(new EventProcessor(toProcess));
    }

    /**
     * Queues each element separately in enumeration order, each as its own runnable.
     */
    static void addEvents(Vector events) {
        Enumeration en = events.elements();
        while (en.hasMoreElements()) {
            Object evt = en.nextElement();
            EventProcessor.addEvent(evt);
        }
    }

    /**
     * Replaces any earlier listener; passing null makes the forwarders that check for a listener
     * drop their events.
     */
    public static void registerListener(Listener list) {
        listener = list;
    }

    /**
     * Parses a callback synchronously on the calling thread, unlike addEvent with a
     * CallbackResult, which parses inside run on a background thread; the items found are still
     * queued through addEvent.
     */
    public static void runEvent(CallbackResult callbackResult) {
        doParseCallback(callbackResult);
    }
}
