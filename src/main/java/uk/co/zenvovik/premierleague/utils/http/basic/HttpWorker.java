/*
 * Runs HTTP requests on three background threads behind a lazily created singleton. addRequest
 * puts each request on either the priority deque or the normal sending deque. One sender thread
 * drains each of these, calls handleRequest, and moves the request into the shared receiving
 * deque: priority results go to its front and normal ones to its back. The parser thread takes
 * from the front of that deque, calls parseResult and then the request's finished listener.
 * stopWorker raises a volatile flag; each thread leaves after a poll returns nothing, and the
 * parser also waits until it is the last live thread and the receiving deque is empty.
 */
package uk.co.zenvovik.premierleague.utils.http.basic;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import uk.co.zenvovik.premierleague.utils.http.request.HttpRequest;

public class HttpWorker
{
    private static String LOG_TAG = HttpWorker.class.getName();
    /**
     * Serves only the priority deque, so high-priority requests are sent without waiting behind
     * the normal queue.
     */
    private Thread handlerPrimaryThread = new Thread( "HTTP_Handler_Primary_Thread" )
    {
        public void run()
        {
            // Registers itself as live before its first poll; the parser's shutdown check relies
            // on this count.
            synchronized ( HttpWorker.this )
            {
                liveThreadsCount++;
            }

            while ( true )
            {
                HttpRequest request = null;
                try
                {
                    // The 500 ms timeout wakes the loop twice a second to recheck exitThreads; an
                    // interrupt also lands here and leaves request null.
                    request = prioritizedSendingQueue.poll( 500, TimeUnit.MILLISECONDS );
                }
                catch ( InterruptedException e )
                {
                }

                if ( request == null )
                {
                    if ( exitThreads )
                    {
                        synchronized ( HttpWorker.this )
                        {
                            liveThreadsCount--;
                        }

                        return;
                    }
                    continue;
                }

                request.handleRequest();
                // Goes to the front of the receiving deque, so the parser handles priority results
                // before any normal ones waiting there.
                receivingQueue.addFirst( request );
            }
        }
    };

    private Thread handlerSecondaryThread = new Thread( "HTTP_Handler_Secondary_Thread" )
    {
        public void run()
        {
            synchronized ( HttpWorker.this )
            {
                liveThreadsCount++;
            }

            while ( true )
            {
                HttpRequest request = null;
                try
                {
                    request = sendingQueue.poll( 500, TimeUnit.MILLISECONDS );
                }
                catch ( InterruptedException e )
                {
                }

                if ( request == null )
                {
                    if ( exitThreads )
                    {
                        synchronized ( HttpWorker.this )
                        {
                            liveThreadsCount--;
                        }

                        return;
                    }
                    continue;
                }
                request.handleRequest();
                // Goes to the back of the receiving deque, behind any waiting priority results.
                receivingQueue.addLast( request );
            }
        }
    };

    private Thread parserThread = new Thread( "HTTP_Parser_Thread" )
    {
        public void run()
        {
            synchronized ( HttpWorker.this )
            {
                liveThreadsCount++;
            }

            while ( true )
            {
                HttpRequest request = null;
                try
                {
                    request = receivingQueue.poll( 500, TimeUnit.MILLISECONDS );
                }
                catch ( InterruptedException e )
                {
                }

                if ( request == null )
                {
                    if ( exitThreads )
                    {
                        synchronized ( HttpWorker.this )
                        {
                            // The count includes the parser itself, so a value above 1 means a
                            // sender may still add results; the parser keeps polling until both
                            // senders have left and the deque is empty.
                            if ( liveThreadsCount > 1 || !receivingQueue.isEmpty() )
                            {
                                continue;
                            }
                            liveThreadsCount--;
                        }

                        return;
                    }
                    continue;
                }
                request.parseResult();

                // Runs on the parser thread after parsing, so listeners see the filled result or
                // error.
                request.getRequestFinishedListener().requestFinished();
            }
        }
    };

    /**
     * Number of worker threads running; read and written only under the HttpWorker monitor.
     */
    private int liveThreadsCount = 0;

    /**
     * Each deque holds at most 10000 requests; addFirst and addLast throw IllegalStateException
     * when one is full rather than blocking.
     */
    private LinkedBlockingDeque<HttpRequest> prioritizedSendingQueue = new LinkedBlockingDeque<HttpRequest>( 10000 );

    private LinkedBlockingDeque<HttpRequest> sendingQueue = new LinkedBlockingDeque<HttpRequest>( 10000 );

    private LinkedBlockingDeque<HttpRequest> receivingQueue = new LinkedBlockingDeque<HttpRequest>( 10000 );

    /**
     * Volatile so the threads see the stop request without taking the lock.
     */
    private volatile boolean exitThreads = false;

    /**
     * Field initialisers, the deques included, run before this body, so the deques exist before
     * any thread polls them.
     */
    public HttpWorker()
    {
        handlerPrimaryThread.start();
        handlerSecondaryThread.start();
        parserThread.start();
    }

    /**
     * High-priority requests that must run immediately jump to the front of the priority deque;
     * other high-priority ones queue at its back, and the rest at the back of the normal deque.
     */
    public void addRequest( HttpRequest request )
    {
        if ( request.isHighPriorityRequest() )
        {
            if ( request.shouldExecuteImmediately() )
            {
                prioritizedSendingQueue.addFirst( request );
            }
            else
            {
                prioritizedSendingQueue.addLast( request );
            }
        }
        else
        {
            sendingQueue.addLast( request );
        }
    }

    private static HttpWorker instance = null;

    /**
     * Synchronized so concurrent first calls create one worker; after stopWorker clears instance,
     * the next call starts a new worker with new threads.
     */
    public static synchronized HttpWorker getInstance()
    {
        if ( null == instance )
        {
            instance = new HttpWorker();
        }
        return instance;
    }


    public void stopWorker()
    {
        // Set before the interrupts so a thread woken from poll sees the flag and exits.
        exitThreads = true;

        try
        {

            handlerPrimaryThread.interrupt();
            handlerPrimaryThread = null;

            handlerSecondaryThread.interrupt();
            handlerSecondaryThread = null;

            parserThread.interrupt();

            parserThread = null;

            instance = null;

        }
        catch ( Exception e )
        {
        }
    }
}
