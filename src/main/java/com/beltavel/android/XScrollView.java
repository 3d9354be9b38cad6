/*
 * A ScrollView that forwards each scroll change to one listener and, once started, polls its
 * vertical offset to report whether the scroll is still moving or has stopped.
 * startXScrollDeceleratingTask takes a first sample and schedules deceleratingTask. After each
 * delay of newCheck milliseconds, that task compares the offset with the last sample. It then
 * either reports a stop, or reports deceleration, resamples and schedules itself again.
 */
package com.beltavel.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class XScrollView extends ScrollView {

    private OnXScrollChangedListener onXScrollChangedListener = null;

    private OnXScrollStoppedListener onXScrollStoppedListener;
    private OnXScrollDeceleratesListener onXScrollDeceleratesListener;

    /**
     * Delay in milliseconds between two polls.
     */
    private int newCheck = 40;
    private int initialPosition;

    public interface OnXScrollChangedListener {
        public void onXScrollChanged(XScrollView source, int l, int t, int oldl, int oldt);
    }

    public interface OnXScrollStoppedListener{
        void onXScrollStopped();
    }

    public interface OnXScrollDeceleratesListener{
        void onXScrollDecelerates();
    }

    /**
     * Example: a sample of 500 followed by a reading of 480 calls the decelerates listener and
     * resamples 480. If the next poll also reads 480, the stopped listener fires and nothing is
     * reposted, which ends the chain.
     */
    private Runnable deceleratingTask = new Runnable()   {
        public void run()   {
            int currentPos = XScrollView.this.getScrollY();

            if( initialPosition - currentPos == 0 ){//has stopped
                if(onXScrollStoppedListener!=null){

                    onXScrollStoppedListener.onXScrollStopped();
                }
            }else{
                if(onXScrollDeceleratesListener!=null){
                    onXScrollDeceleratesListener.onXScrollDecelerates();
                }
                initialPosition = XScrollView.this.getScrollY();
                XScrollView.this.postDelayed(deceleratingTask, newCheck);
            }
        }
    };


    public XScrollView(Context context) {
        super(context);
    }

    public XScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * The polling runs only when a caller starts it; nothing in this class calls this method.
     */
    public void startXScrollDeceleratingTask(){
        initialPosition = getScrollY();
        postDelayed( deceleratingTask, newCheck );
    }

    // set a listener for contained-view scroll changes
    public void setOnXScrollChangedListener(OnXScrollChangedListener listener) {
        onXScrollChangedListener = listener;
    }

    //set the no-scroll listener
    public void setOnXScrollStoppedListener(OnXScrollStoppedListener onXScrollStoppedListener){
        this.onXScrollStoppedListener = onXScrollStoppedListener;
    }

    //set decelerates listener
    public void setOnXScrollDeceleratesListener(OnXScrollDeceleratesListener onXScrollDeceleratesListener){
        this.onXScrollDeceleratesListener = onXScrollDeceleratesListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // super runs first, so the view finishes its own scroll handling before the listener sees
        // the new offsets.
        super.onScrollChanged(l, t, oldl, oldt);
        if (onXScrollChangedListener != null) {
            onXScrollChangedListener.onXScrollChanged(this, l, t, oldl, oldt);
        }
    }

}
