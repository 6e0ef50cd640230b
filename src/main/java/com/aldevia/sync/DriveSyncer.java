/*
 * Syncs local training data for one account with the Drive app-data folder. The constructor builds
 * an authorized Drive client. When that client exists, performSync refreshes the app-info file,
 * pages through the Drive change feed and hands each changed file's downloaded text to
 * ProgramsHandler, which returns content-provider batches. It then exports locally changed
 * programs and data sets as JSON and uploads them. Status, progress and the cutoffs for later
 * syncs live in default SharedPreferences. Every upload path writes, sends and deletes the same
 * private temp file, so these steps must not overlap.
 */
package com.aldevia.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.aldevia.io.ProgramsHandler;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.AccountUtils;
import com.aldevia.util.LogUtils;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DriveSyncer {

	/**
	 * Drive client built once by getDriveService; it stays null when the token fetch fails, and
	 * performSync then does nothing.
	 */
	private Drive mService;
	private Context mContext;
	private ContentProviderClient mProvider;
	private Account mAccount;
	/**
	 * Per-account value read once at construction; -1 when nothing is stored for this account
	 * name.
	 */
	private long mLargestChangeId;

	private static final String TAG = LogUtils.makeLogTag(DriveSyncer.class);

	private ProgramsHandler mProgramsHandler;

	/**
	 * Context and account must be assigned first because getDriveService and getLargestChangeId
	 * read them. getDriveService fetches an OAuth token, which is a blocking network call.
	 */
	public DriveSyncer(Context context, ContentProviderClient provider,
			Account account) {
		this.mContext = context;
		this.mProvider = provider;
		this.mAccount = account;
		this.mService = getDriveService();
		this.mLargestChangeId = getLargestChangeId();

		mProgramsHandler = new ProgramsHandler(context);
	}

	/**
	 * SYNC_STATUS is set to 1 while running, 2 after success and 3 after any exception.
	 * SYNC_PROGRESS is reset to 0 here and forced to 100 only on success.
	 */
	public void performSync() {

		if (mService != null) {

			LogUtils.LOGD(TAG, "Performing sync for " + mAccount.name);

			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(mContext.getApplicationContext());

			try {

				int progress = 0;
				settings.edit().putInt("SYNC_STATUS", 1)
						.putInt("SYNC_PROGRESS", progress).commit();

				// Local changes newer than this time count as changed and get uploaded. It is 0
				// before the first successful sync.
				long lastUpdate = settings.getLong("LAST_UPDATE", 0);
				// Highest Drive change id already applied; the feed resumes at the next id so old
				// changes are not parsed again.
				long oldChangeId = settings.getLong("LAST_CHANGE", 0);
				List<Change> result = new ArrayList<Change>();
				Drive.Changes.List request = mService.changes().list();
				request.setIncludeSubscribed(true);

				// Runs before the change feed is read. It catches and logs all of its own errors,
				// so a failure there never stops the sync.
				checkAndUpdateAppInfo(request);

				if (oldChangeId > 0) {
					request.setStartChangeId(oldChangeId + 1);
				}

				// A failed page clears the token and ends the loop, keeping the changes already
				// fetched. The loop also stops on a null or empty next-page token.
				do {

					try {
						ChangeList changes = request.execute();

						result.addAll(changes.getItems());
						request.setPageToken(changes.getNextPageToken());
					} catch (IOException e) {
						LogUtils.LOGE(TAG, "An error occurred: " + e);
						request.setPageToken(null);
					}
				} while (request.getPageToken() != null
						&& request.getPageToken().length() > 0);

				List<String> programsId = mProgramsHandler
						.changedPrograms(lastUpdate);
				ContentResolver cr = mContext.getContentResolver();

				boolean isProgramExercisesChanged = mProgramsHandler
						.isProgramExerciesChanged(lastUpdate);
				boolean isUserStatsChanged = mProgramsHandler
						.isStatsChanged(lastUpdate);
				boolean isUserTonnagesChanged = mProgramsHandler
						.isTonnageChanged(lastUpdate);
				boolean isUserUnitsChanged = mProgramsHandler
						.isUnitsChanged(lastUpdate);
				boolean isUserMeasuresChanged = mProgramsHandler
						.isMeasuresChanged(lastUpdate);
				boolean isBodyStatsChanged = mProgramsHandler
						.isBodyStatsChanged(lastUpdate);
				boolean isUserExercisesChanged = mProgramsHandler
						.isExercisesChanged(lastUpdate);
				boolean isUserExecutionTechnicsChanged = mProgramsHandler
						.isExecutionTechnicsChanged(lastUpdate);

				// One step for the start, plus one per change, one per changed program and one per
				// changed data set. Example: 3 changes, 2 programs, stats and units changed gives
				// 1+3+2+2 = 8 steps of 12.5% each.
				int steps = 1;

				if (result != null) {
					steps += result.size();
				}
				if (programsId != null) {
					steps += programsId.size();
				}
				if (isProgramExercisesChanged)
					steps++;
				if (isUserStatsChanged)
					steps++;
				if (isUserTonnagesChanged)
					steps++;
				if (isUserUnitsChanged)
					steps++;
				if (isUserMeasuresChanged)
					steps++;
				if (isBodyStatsChanged)
					steps++;
				if (isUserExercisesChanged)
					steps++;
				if (isUserExecutionTechnicsChanged)
					steps++;

				System.out.println("STEP " + 100.0f / steps);
				// Progress counts finished steps. The cast truncates, so with 8 steps the third
				// step reports (int)(3*12.5) = 37.
				progress++;
				AccountUtils.setSyncProgress(mContext, (int) (progress
						* (100.0f / steps)));

				LogUtils.LOGD(TAG, "Выгружаем изменения");

				// Starts at the stored id so the saved value can only grow, even when the feed is
				// empty.
				long maxChangeId = oldChangeId;
				for (Change change : result) {

					if (change.getId() > maxChangeId) {
						maxChangeId = change.getId();
					}

					File file = change.getFile();
					// Changes without file metadata are only logged and do not advance progress.
					// The bar can then stay short of its total until the final write sets 100.
					if (file != null) {

						LogUtils.LOGD(
								TAG,
								"File " + file.getTitle() + " : "
										+ file.getKind() + " : "
										+ change.getDeleted() + " : "
										+ file.getExplicitlyTrashed());

						// A trashed file is only logged here; its content is still downloaded and
						// parsed like any other change.
						if (file.getExplicitlyTrashed() != null
								&& file.getExplicitlyTrashed() == true)
							LogUtils.LOGD(TAG, "Файл был удален");

						// getFileContent returns null when there is no download URL or an I/O
						// error occurs; that null is passed to parse as it is.
						String fileContent = getFileContent(file);
						ArrayList<android.content.ContentProviderOperation> batch = mProgramsHandler
								.parse(fileContent, file.getId());
						// Applies the handler's operations as one batch against the app's provider
						// authority; an empty or null batch is skipped.
						if (batch != null && batch.size() > 0) {
							cr.applyBatch("com.aldevia",
									batch);
						}

						progress++;
						AccountUtils.setSyncProgress(mContext, (int) (progress
								* (100.0f / steps)));
					} else {
						LogUtils.LOGD(TAG, "File is null");
					}
				}

				LogUtils.LOGD(
						TAG,
						"Закончили с изменениями, у нас есть новых программ "
								+ programsId.size());
				LogUtils.LOGD(TAG, "Изменения с " + oldChangeId
						+ " по "
						+ maxChangeId);

				// Written before any upload, so changes already applied are not fetched again even
				// if an upload below fails the sync.
				if (maxChangeId > oldChangeId)
					settings.edit().putLong("LAST_CHANGE", maxChangeId).commit();

				// Uploads run only when the stored data version is 9 or less (0 when absent).
				// Otherwise nothing is uploaded, but LAST_UPDATE still advances below.
				int version = settings.getInt("DRIVE_FILES_DATA_VERSION", 0);

				if (9 >= version) {

					for (String id : programsId) {

						try {
							// Gives the program's JSON text, its stored Drive file id (null if
							// never uploaded), its file name and its local program id.
							ProgramsHandler.ExportedProgram program = mProgramsHandler
									.createJson(id);
							FileOutputStream fos;
							fos = mContext.openFileOutput("json_temp_file.txt",
									Context.MODE_PRIVATE);
							fos.write(program.jsonData.getBytes());
							fos.flush();
							fos.close();

							// Fetches the known Drive file and overwrites its content. If the
							// fetch returns null or any call throws, the id is cleared so the
							// program is inserted as a new file instead.
							if (program.driveFileId != null) {

								try {
									File f = mService.files()
											.get(program.driveFileId).execute();
									if (f != null) {
										LogUtils.LOGD(TAG, "Edit file");
										LogUtils.LOGD(
												TAG,
												"File " + f.getTitle() + " : "
														+ f.getKind() + " : "
														+ f.getAppDataContents()
														+ " : "
														+ f.getExplicitlyTrashed());

										FileContent mediaContent = new FileContent(
												"text/plain",
												mContext.getFileStreamPath("json_temp_file.txt"));
										mService.files()
												.update(program.driveFileId, f,
														mediaContent).execute();
									} else {
										program.driveFileId = null;
									}
								} catch (Exception e) {
									program.driveFileId = null;
								}
							}

							// New files go into appdata, and their Drive id is written back to the
							// program's row by program_id, so the next sync updates that file
							// rather than creating another.
							if (program.driveFileId == null) {

								LogUtils.LOGD(TAG, "New file: ");

								File body = new File();
								body.setTitle(program.fileName);
								body.setDescription("User created program");
								body.setMimeType("text/plain");
								body.setParents(Arrays
										.asList(new ParentReference()
												.setId("appdata")));

								// File's content.
								java.io.File fileContent = mContext
										.getFileStreamPath("json_temp_file.txt");
								FileContent mediaContent = new FileContent(
										"text/plain", fileContent);

								File fFile = mService.files()
										.insert(body, mediaContent).execute();

								ContentValues cv = new ContentValues();
								cv.put("drive_file_id",
										fFile.getId());
								cr.update(
										TrainerContract.TrainingPrograms.CONTENT_URI, cv,
										"program_id=?",
										new String[] {
												program.programId
										});
							}

							progress++;
							AccountUtils.setSyncProgress(mContext, (int) (progress
									* (100.0f / steps)));
						} catch (Exception e) {
							LogUtils.LOGE(TAG, "Something got wrong");
							throw e;
						} finally {
							mContext.deleteFile("json_temp_file.txt");
						}

					}

					// Each changed data set goes to its own fixed-title file through
					// uploadStatsData, which rethrows. The first failure therefore skips the
					// remaining sets and fails the sync.
					if (isUserStatsChanged) {
						uploadStatsData(mProgramsHandler.createStatsJson(),
								"AppDataStats", "User stats", request);
						progress++;
						AccountUtils.setSyncProgress(mContext, (int) (progress
								* (100.0f / steps)));
					}

					if (isUserTonnagesChanged) {

						uploadStatsData(mProgramsHandler.createTonnagesJson(),
								"AppDataTonnages", "User tonnages", request);
						progress++;
						AccountUtils.setSyncProgress(mContext, (int) (progress
								* (100.0f / steps)));
					}

					if (isProgramExercisesChanged) {

						uploadStatsData(
								mProgramsHandler.createProgramExercisesJson(),
								"AppDataProgramExercises",
								"User program exercises", request);
						progress++;
						AccountUtils.setSyncProgress(mContext, (int) (progress
								* (100.0f / steps)));
					}

					if (isUserUnitsChanged) {

						uploadStatsData(mProgramsHandler.createUnitsJson(),
								"AppDataUnits", "User units", request);
						progress++;
						AccountUtils.setSyncProgress(mContext, (int) (progress
								* (100.0f / steps)));
					}

					if (isUserMeasuresChanged) {

						uploadStatsData(mProgramsHandler.createMeasuresJson(),
								"AppDataMeasures", "User measures", request);
						progress++;
						AccountUtils.setSyncProgress(mContext, (int) (progress
								* (100.0f / steps)));
					}

					if (isBodyStatsChanged) {
						uploadStatsData(mProgramsHandler.createBodyStatsJson(),
								"AppDataBodyStats", "User body stats", request);
						progress++;
						AccountUtils.setSyncProgress(mContext, (int) (progress
								* (100.0f / steps)));
					}

					if (isUserExercisesChanged) {
						uploadStatsData(mProgramsHandler.createExercisesJson(),
								"AppDataExercises", "All exercises", request);
						progress++;
						AccountUtils.setSyncProgress(mContext, (int) (progress
								* (100.0f / steps)));
					}

					if (isUserExecutionTechnicsChanged) {
						uploadStatsData(
								mProgramsHandler.createExecutionTechnicsJson(),
								"AppDataExecutionTechnics",
								"All execution technics", request);
						progress++;
						AccountUtils.setSyncProgress(mContext, (int) (progress
								* (100.0f / steps)));
					}
				} else {
					LogUtils.LOGD(TAG, "Failed to upload our data, upgrade the app");
				}

				// LAST_UPDATE becomes the upload cutoff for the next sync. A failed upload throws
				// out to the outer catch before it, so the next sync uploads that data again.
				settings.edit()
						.putLong("LAST_UPDATE", new Date().getTime())
						.putLong("LAST_SYNC_TIME", new Date().getTime())
						.putInt("SYNC_STATUS", 2).putInt("SYNC_PROGRESS", 100)
						.commit();

			} catch (Exception e) {
				// On failure LAST_UPDATE and LAST_SYNC_TIME keep their old values, so the next
				// sync retries the same local changes. LAST_CHANGE may already have advanced.
				settings.edit().putInt("SYNC_STATUS", 3).commit();
				e.printStackTrace();
			}
			LogUtils.LOGD(TAG, "Done performing sync for " + mAccount.name);
		}
	}

	/**
	 * Reads only the first page of the title search. The first match's content goes to the
	 * handler, which decides whether the app-info JSON must be rewritten; with no match a new
	 * app-info file is created in appdata. All errors are logged and swallowed.
	 */
	private void checkAndUpdateAppInfo(Drive.Changes.List request) {
		try {
			List<File> result = new ArrayList<File>();
			com.google.api.services.drive.Drive.Files.List statsRequest = mService
					.files().list();
			// Substring match on the title, so any title containing this text counts as the
			// app-info file.
			statsRequest.setQ("title contains 'FitTrainerAppInfo'");

			try {
				FileList dFiles = statsRequest.execute();
				LogUtils.LOGD(TAG,
						"Request files size for APP INFO:" + dFiles.size());

				result.addAll(dFiles.getItems());
				statsRequest.setPageToken(dFiles.getNextPageToken());
			} catch (IOException e) {
				LogUtils.LOGE(TAG, "An error occurred: " + e);
				statsRequest.setPageToken(null);
			}

			if (!result.isEmpty()) {
				File f = result.get(0);
				// getFileContent may return null here, and that value is passed to the handler
				// unchanged.
				boolean needUpdate = mProgramsHandler.checkAndUpdateAppInfo(getFileContent(f));
				if (needUpdate) {
					LogUtils.LOGD(TAG, "Will upload data for :FitTrainerAppInfo");
					// Update data
					FileOutputStream fos;
					fos = mContext.openFileOutput("json_temp_file.txt",
							Context.MODE_PRIVATE);
					fos.write(mProgramsHandler.createAppInfoJson().getBytes());
					fos.flush();
					fos.close();
					FileContent content = new FileContent("text/plain",
							mContext.getFileStreamPath("json_temp_file.txt"));
					// Sends the fetched metadata back unchanged with the new content, so the title
					// and parents stay as they were.
					mService.files().update(f.getId(), f,
							content).execute();
				}

			} else {

				LogUtils.LOGD(TAG, "New app file: ");

				File body = new File();
				body.setTitle("FitTrainerAppInfo");
				body.setDescription("App Info");
				body.setMimeType("text/plain");
				body.setParents(Arrays
						.asList(new ParentReference().setId("appdata")));

				FileOutputStream fos;
				fos = mContext.openFileOutput("json_temp_file.txt",
						Context.MODE_PRIVATE);
				fos.write(mProgramsHandler.createAppInfoJson().getBytes());
				fos.flush();
				fos.close();

				// File's content.
				java.io.File fileContent = mContext
						.getFileStreamPath("json_temp_file.txt");
				FileContent mediaContent = new FileContent("text/plain",
						fileContent);

				mService.files().insert(body, mediaContent).execute();
			}
		} catch (Exception e) {
			LogUtils.LOGE(TAG, "Something went wrong with FitTrainerAppInfo sync");
			e.printStackTrace();
		} finally {
			mContext.deleteFile("json_temp_file.txt");
		}
	}

	/**
	 * Writes jsonData to the temp file, then searches for a Drive file whose title contains
	 * fileName. The first match is overwritten; with no match a new file titled fileName is
	 * created in appdata. Because the match is a substring, any title containing fileName counts
	 * as a hit. Errors are logged and rethrown, so the sync fails.
	 */
	private void uploadStatsData(String jsonData, String fileName,
			String fileInfo, Drive.Changes.List request) throws Exception {
		try {
			LogUtils.LOGD(TAG, "Will upload data for :" + fileInfo);

			FileOutputStream fos;
			fos = mContext.openFileOutput("json_temp_file.txt",
					Context.MODE_PRIVATE);
			fos.write(jsonData.getBytes());
			fos.flush();
			fos.close();

			List<File> result = new ArrayList<File>();
			com.google.api.services.drive.Drive.Files.List stats = mService
					.files().list();
			// The title is placed inside single quotes in the query, so callers pass fixed titles
			// without quote characters.
			stats.setQ("title contains '" + fileName + "'");

			// Unlike the app-info lookup, this gathers every page. A page failure is rethrown
			// instead of ending the search quietly.
			do {
				try {
					FileList dFiles = stats.execute();
					LogUtils.LOGD(TAG,
							"Request files size:" + dFiles.size());

					result.addAll(dFiles.getItems());
					stats.setPageToken(dFiles.getNextPageToken());
				} catch (IOException e) {
					LogUtils.LOGE(TAG, "An error occurred: " + e);
					stats.setPageToken(null);
					throw e;
				}
			} while (stats.getPageToken() != null
					&& stats.getPageToken().length() > 0);

			if (!result.isEmpty()) {
				// Only the first match is rewritten; any other files matching the title are left
				// as they are.
				File f = result.get(0);
				LogUtils.LOGD(TAG, "Edit file " + fileName);
				LogUtils.LOGD(
						TAG,
						"File " + f.getTitle() + " : " + f.getKind()
								+ " : " + f.getAppDataContents() + " : "
								+ f.getExplicitlyTrashed());

				FileContent content = new FileContent("text/plain",
						mContext.getFileStreamPath("json_temp_file.txt"));
				mService.files().update(f.getId(), f, content).execute();

			} else {

				LogUtils.LOGD(TAG, "New file: ");

				File body = new File();
				body.setTitle(fileName);
				body.setDescription(fileInfo);
				body.setMimeType("text/plain");
				body.setParents(Arrays
						.asList(new ParentReference().setId("appdata")));

				// File's content.
				java.io.File fileContent = mContext
						.getFileStreamPath("json_temp_file.txt");
				FileContent mediaContent = new FileContent("text/plain",
						fileContent);

				mService.files().insert(body, mediaContent)
						.execute();
			}
		} catch (Exception e) {
			LogUtils.LOGE(TAG, "Something went wrong with " + fileName + " sync");
			throw e;
		} finally {
			mContext.deleteFile("json_temp_file.txt");
		}
	}

	/**
	 * Download a file's content.
	 *
	 * @param file
	 *            Drive File instance.
	 * @return File's content if successful, null otherwise.
	 */
	public String getFileContent(File file) {

		// Returns null when the file has no download URL or when the request or read throws an
		// IOException.
		String resp = null;

		if (file.getDownloadUrl() != null
				&& file.getDownloadUrl().length() > 0) {
			try {

				// Uses the authorized client's request factory, so the download carries the same
				// OAuth credential as the API calls.
				GenericUrl dwUrl = new GenericUrl(file.getDownloadUrl());
				HttpResponse response = mService.getRequestFactory()
						.buildGetRequest(dwUrl).execute();
				InputStream is = null;
				try {
					is = response.getContent();
					// Decodes with the platform default charset and reads 1024-character chunks
					// until read returns -1 at end of stream.
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is));
					final char[] buffer = new char[1024];
					final StringBuilder out = new StringBuilder();
					for (;;) {
						int rsz = reader.read(buffer);
						if (rsz <= 0)
							break;
						out.append(buffer, 0, rsz);
					}
					resp = out.toString();

				} finally {
					// Closing the raw stream releases the response body; the reader wraps only
					// this stream, so it needs no separate close.
					if (is != null) {
						is.close();
					}
				}
			} catch (IOException e) {
				// An error occurred.
				e.printStackTrace();
			}
		}
		return resp;
	}

	/**
	 * Connect to Drive with an OAuth2 credential for the sync account.
	 */
	private Drive getDriveService() {

		// Returns the cached client when one exists; otherwise it builds one and caches it,
		// returning null if the build fails.
		Drive service = mService;

		if (service == null) {
			try {
				// Only the appdata scope is requested, so this client sees just the app's hidden
				// folder.
				GoogleAccountCredential credential = GoogleAccountCredential
						.usingOAuth2(mContext, Arrays
								.asList("https://www.googleapis.com/auth/drive.appdata"));
				credential.setSelectedAccountName(mAccount.name);

				// Fetched eagerly so that auth problems surface here and the token is saved
				// through AccountUtils.
				String authToken = credential.getToken();
				AccountUtils.setAuthToken(mContext, authToken);

				// Setting drive_root_url points the client at another Drive server (Drive's own
				// root URL by default).
				service = new Drive.Builder(
						AndroidHttp.newCompatibleTransport(),
						new GsonFactory(), credential)
						.setRootUrl(PreferenceManager.getDefaultSharedPreferences(mContext)
								.getString("drive_root_url", Drive.DEFAULT_ROOT_URL)).build();

				LogUtils.LOGD(TAG, "Service builded " + service.getBaseUrl());
				mService = service;
			} catch (Exception e) {
				LogUtils.LOGE(TAG, "Failed to get token");
				// A recoverable auth error turns off automatic sync for the app's authority on
				// this account and marks the app offline. Other errors are only printed. Both
				// paths leave the client null.
				if (e instanceof UserRecoverableAuthException) {
					if (mAccount != null) {
						LogUtils.LOGD(TAG, "Clear account saved " + mAccount.name + " and stop syncing");

						ContentResolver.setSyncAutomatically(mAccount,
								"com.aldevia", false);
						AccountUtils.setOffline(mContext);
					}

				} else {
					e.printStackTrace();
				}
			}
		}

		return service;
	}

	private long getLargestChangeId() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// The key includes the account name, so each account keeps its own value; -1 is returned
		// when none has been stored.
		return settings.getLong("largest_change_" + mAccount.name, -1);
	}
}
