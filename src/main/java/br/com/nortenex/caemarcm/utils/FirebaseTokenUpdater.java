/*
 * Sends the device's messaging token to the server along with every matricula the user holds.
 * updateTokens reads the old and new tokens from private preferences and collects matriculas from
 * VinculosManager. It packs them into a MatriculaFirebaseToken inside a Bundle and starts a loader
 * on the main activity's LoaderManager. That LoaderManager calls back into onCreateLoader, which
 * builds the FirebaseMatriculaIDPosterLoader from that Bundle. One shared instance is kept, and
 * both finish callbacks ignore the outcome.
 */
package br.com.nortenex.caemarcm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.controllers.MainController;
import br.com.nortenex.caemarcm.entities.MatriculaFirebaseToken;
import br.com.nortenex.caemarcm.entities.Vinculo;
import br.com.nortenex.caemarcm.loaders.FirebaseMatriculaIDPosterLoader;
import br.com.nortenex.caemarcm.models.VinculosManager;

import java.util.ArrayList;
import java.util.HashMap;

public class FirebaseTokenUpdater implements LoaderManager.LoaderCallbacks<Integer>
{
	private static final String LOADER_ARG_KEY_FIREBASE_MATRICULA = "LOADER_ARG_KEY_FIREBASE_MATRICULA";
	private static FirebaseTokenUpdater uniqueInstance = null;
	private Context context;

	/**
	 * Each call swaps in the given context, so preference reads and loader creation use whichever
	 * context was passed most recently.
	 */
	public static FirebaseTokenUpdater getInstance(Context context)
	{
		if (uniqueInstance != null)
			uniqueInstance.context = context;
		else
			uniqueInstance = new FirebaseTokenUpdater(context);

		return uniqueInstance;
	}

	private FirebaseTokenUpdater(Context context)
	{
		this.context = context;
	}

	public void updateTokens()
	{
		SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.misc_preferences_file_key),Context.MODE_PRIVATE);
		String oldToken = sharedPref.getString(context.getString(R.string.old_firebase_id),null);
		String newToken = sharedPref.getString(context.getString(R.string.new_firebase_id),null);

		HashMap<String, ArrayList<Vinculo>> vinculos = VinculosManager.getInstance(context).getVinculos();
		// Nothing is posted until a new token exists; the old token may still be null and is sent
		// as is.
		if(newToken != null)
		{
			ArrayList<Integer> matriculas = new ArrayList<>();
			// Flattens the matricula lists under every key in map iteration order, keeping any
			// duplicates.
			for(String key: vinculos.keySet())
			{
				for(Vinculo vinculo: vinculos.get(key))
				{
					matriculas.add(vinculo.getMatricula());
				}
			}
			MatriculaFirebaseToken task_data =
					new MatriculaFirebaseToken(oldToken,newToken,matriculas, null, null);

			Bundle args = new Bundle();
			args.putSerializable(LOADER_ARG_KEY_FIREBASE_MATRICULA, task_data);

			// The loader is tied to the main activity from MainController rather than to the
			// stored context.
			LoaderManager loaderManager = LoaderManager.getInstance(MainController.getInstance().getMainActivity());
			int loader_id = context.getResources().getInteger(R.integer.FIREBASE_TOKEN_CHANGE_LOADER_ID);
			Loader<Integer> loader = loaderManager.getLoader(loader_id);

			// initLoader on an existing id would keep the old arguments, so an existing loader is
			// restarted with the fresh Bundle; forceLoad then starts the post at once.
			if(loader == null)
				loaderManager.initLoader(loader_id, args, this).forceLoad();
			else
				loaderManager.restartLoader(loader_id, args, this).forceLoad();
		}
	}

	@Override
	public Loader<Integer> onCreateLoader(int id, @Nullable Bundle args)
	{
		Resources res = context.getResources();
		// Only the token-change id yields a loader; any other id returns null.
		if(id == res.getInteger(R.integer.FIREBASE_TOKEN_CHANGE_LOADER_ID))
		{
			return new FirebaseMatriculaIDPosterLoader(
					context,
					(MatriculaFirebaseToken) args.getSerializable(LOADER_ARG_KEY_FIREBASE_MATRICULA));
		}
		return null;
	}

	@Override
	public void onLoadFinished(@NonNull Loader<Integer> loader, Integer data)
	{

	}

	@Override
	public void onLoaderReset(@NonNull Loader<Integer> loader)
	{

	}
}
