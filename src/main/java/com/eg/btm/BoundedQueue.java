/*
 * Wraps a fixed-capacity LinkedBlockingQueue as a Channel whose calls never block or throw: offer
 * makes room by dropping the oldest element when full, take returns null when empty, and each
 * failure is logged instead. offer hands its second add attempt to addElementRetry.
 */
package com.eg.btm;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public final class BoundedQueue<E> implements Channel<E> {

	
	private Queue<E> queue;
	private int capacity;
	
	/**
	 * LinkedBlockingQueue rejects a capacity of zero or less with IllegalArgumentException, so
	 * callers must pass at least 1.
	 */
	public BoundedQueue(int capacity) {
		
		this.queue = null;
		this.capacity = 0;
		this.capacity = capacity;
		queue = new LinkedBlockingQueue<E>(this.capacity);
	}
	
	/**
	 * add throws IllegalStateException when the queue is full; for example, with capacity 2
	 * holding [a, b], offer(c) polls a and then retries, leaving [b, c]. The retry can still fail
	 * if another thread refills the freed slot first.
	 */
	public boolean offer(E x){		
        try {
        	return queue.add(x);
        } catch(IllegalStateException ie) {
        	int sizeOfQueue = queue.size();
        	Log.logger.warn("Could not add element to Queue, queue size is {} ", sizeOfQueue);
        	try{
        		queue.poll(); //Removed and Discards the old(head) elements 
        		Log.logger.warn("Removed and Discarded the old(head) elements from queue");
        	} catch (Exception e){
        		Log.logger.warn("Could not delete element from Queue, due to the exception {} ", e);
        	}
        	
        	Log.logger.debug("Attempting to add element into queue after removing old(head) element");
        	boolean ret = addElementRetry(x, true);
        	return ret;
        }
        catch (Exception e) {
        	Log.logger.warn("Could not add element to queue, due to the exception {} ", e);
        	return false;
        } 
	}
	
	//Retry attempt of adding failed item into queue
	public boolean addElementRetry( E x, boolean isRetry){		
      try{
    	  return queue.add(x);
      }catch(IllegalStateException ie){
    	  int sizeOfQueue = queue.size();
    	  Log.logger.warn("The second attempt to add element into queue is failed. Queue size is :{} ", sizeOfQueue);
    	  Log.logger.warn("Discarding element .... {} ", x.toString());
    	  return false;
      } catch (Exception e){
    	  Log.logger.warn("Could not add element to Queue, due to the exception {} ", e);
    	  return false;
      }	    
	}
	
	/**
	 * Uses poll, so on an empty queue this returns null at once instead of waiting.
	 */
	public E take() {
		E elem = null;
		try{
			elem = queue.poll();
		}catch(Exception e){
			Log.logger.warn("Could not delete element from Queue, due to the exception {} ", e);	
		}
		return elem;
	}
	
	final void clearQueue(){
		try{
			queue.clear();
		}catch(Exception e){
			Log.logger.warn("Could not clear elements from Queue, due to the exception {} ", e);
		}
	}
	public int size() {
		try{
			return queue.size();
		}catch(QueueException t1){}
		return 0;
	}
	
}
