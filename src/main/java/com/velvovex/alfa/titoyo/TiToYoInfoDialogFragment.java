package com.velvovex.alfa.titoyo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * newInstance stores its arguments in static fields, and the instance it makes keeps their values
 * in its fragment arguments, which a recreated dialog gets back; the listener is the one the last
 * call stored.
 */
public class TiToYoInfoDialogFragment extends DialogFragment {
	static Context mContext;
	static DialogInterface.OnClickListener mListener=null;
	static int mButtonText=0;
	static int mTitle, mMessage;
	
	//each instance keeps the values of the newInstance call that made it
	{
		Bundle args=new Bundle();
		args.putIntArray("info", new int[] {mTitle, mMessage, mButtonText});
		setArguments(args);
	}
	
	//new instance set the context, the titile/message int resources
	//message listener and resource for ok button name
	//int buttonText: add this value to diplay title and message different from
	//okk_button as yes/no or cancel/continue (for example)
	static TiToYoInfoDialogFragment newInstance(Context c, int title, int message){
		mContext=c;
		mTitle=title;
		mMessage=message;
		mButtonText=0; //no button text used
		// A null listener makes the positive button just close the dialog.
		mListener=null; //no listener used
		return new TiToYoInfoDialogFragment();
	}
	
	static TiToYoInfoDialogFragment newInstance(Context c, int title, int message, DialogInterface.OnClickListener listener){
		mContext=c;
		mTitle=title;
		mMessage=message;
		mListener=listener;
		mButtonText=0; //use default string (ok)
		return new TiToYoInfoDialogFragment();
	}
	
	static TiToYoInfoDialogFragment newInstance(Context c, int title, int message, int buttonText, DialogInterface.OnClickListener listener){
		mContext=c;
		mTitle=title;
		mMessage=message;
		mListener=listener;
		mButtonText=buttonText;
		return new TiToYoInfoDialogFragment();
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
            int buttonText;
            int[] info=getArguments().getIntArray("info");
            mContext=getActivity();
            // A button resource of 0 means none was given, so the platform "OK" string is used
            // instead.
            if(info[2]!=0) buttonText=info[2];
            else buttonText=android.R.string.ok;
            
            return new AlertDialog.Builder(mContext)
            .setTitle(info[0])
            .setPositiveButton(buttonText, mListener)
            .setMessage(info[1])
            .create();
            
    }
    
    @Override
    public void onDetach() {
            super.onDetach();
            mContext=null;
    }
}
