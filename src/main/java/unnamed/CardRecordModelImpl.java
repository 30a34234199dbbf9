/*
 * Runs one card recording session: a RecordEngine delivers encoded audio bytes, state changes and
 * commands, and this class decodes the audio, feeds it to a speech recognizer, writes it to a
 * temporary PCM file and tracks elapsed time. The state listener drives the lifecycle: RUNNING
 * opens the file, decode thread, recognizer and timer, and STOPPED closes them and, unless paused,
 * reports the final duration and finish. Audio flows from asrDataListener to decodeExecutor, then
 * to pcmCallback, the recognizer and writeExecutor, whose single thread orders every file write,
 * close-before-read and delete. Recognizer results accumulate by pid in partItems and
 * rtasrDataMap.
 */
package unnamed;

import android.content.Context;

import com.bluetrum.abaudiotool.AudioTool;
import com.selviro.ai.data.RTASRData;
import com.selviro.ai.data.RecordPartListItem;
import com.selviro.ai.data.StateInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 录音管理类
 */
public class CardRecordModelImpl implements RecordModel {

    public static final String TAG = "CardRecordModelImplIfRtasrAB";

    /**
     * Initial temp file name; each new recording replaces tempFilePath with a timestamped name in
     * the same cache directory.
     */
    public static final String TEMP_FILE_NAME = "temp_card_record_audio.pcm";

	//临时文件路径
	public String tempFilePath = AppContextProvider.getContext().getCacheDir() + File.separator + TEMP_FILE_NAME;

	//ASR 客户端
	public final RecordEngine asrClient;
	//AsrModel
	public AsrModel recordProcessor;

	//语种
	public String language;

	//回调函数
	public RecordListener stateCallback;
	public PcmCallback pcmCallback;
	public ResultCallback<Long> durationCallback;

	/**
	 * Read from engine, decoder, timer and caller threads, hence volatile. isRecording stays true
	 * across a pause, so resume can tell a paused session from no session.
	 */
	public volatile boolean isRecording = false;

	public volatile boolean isPaused = false;

	// 录音时长 (毫秒)
	public volatile long duration = 0L;

	// 文件输出流
	public FileOutputStream pcmOutputStream;

	// 解码线程池
	public ExecutorService decodeExecutor;

	// 计时线程池
	public ScheduledExecutorService timerExecutor;

	// 累计时长（用于暂停/继续）
	public long accumulatedDuration = 0;
	// 计时开始时间（开始或继续录音的时间戳）
	public long resumeTimestamp = 0;

	/**
	 * Single thread that orders file writes with getAudioFile, getAudioFile2 and deleteTempFile,
	 * so those see the file only after every write queued before them.
	 */
	public final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Handle from AudioTool.createDecoder; 0 means none, either because the engine was missing or
	 * after release, and decode tasks then log and skip.
	 */
	public long decoderId = 0;

	/**
	 * Keyed by recognizer pid: a later result with the same pid replaces the value but keeps the
	 * entry's first position, so parts stay in first-seen order.
	 */
	public final Map<String, RecordPartListItem> partItems = new LinkedHashMap<>();

    public final Map<String, RTASRData> rtasrDataMap = new LinkedHashMap<>();

	/**
	 * Listener fields are initialized before this body runs, so they are non-null when registered.
	 * Without an engine the constructor stops early, leaving recordProcessor null and decoderId 0.
	 */
	public CardRecordModelImpl() {
		asrClient = RecordManager.getInstance().getEngine();
		if (null == asrClient) {
			return;
		}
		asrClient.setStateListener(asrStateInfoListener);
		asrClient.setPcmListener(asrDataListener);
		asrClient.setCommandListener(asrStateListener);

		decoderId =  AudioTool.createDecoder(16000, 1);

		boolean isUseMicrosoftTranslation =  AppSettings.getInstance().isUseMicrosoftTranslation();
		boolean isOversea = AppSettings.getInstance().isOversea();

		boolean useIflyApi = AppSettings.getInstance().isUseIflyApi();

		// The first matching setting picks the recognizer implementation, checked in this order.
		if (isUseMicrosoftTranslation) {
			recordProcessor = new AzureRtasrModel();
		} else if (isOversea) {
			if (useIflyApi) {
				recordProcessor = new RtasrApiModelImpl();
			} else {
				recordProcessor = new OverseasRtasrModel();
			}
		} else {
			recordProcessor = new RtasrModelImpl2();
		}

		recordProcessor.setResultListener(rtasrData -> {
			// Keeps results with data state 1, or state 2 carrying a non-empty tag, and drops text
			// that is empty after normalizing. Each kept part is stamped with the recording
			// duration at the moment it arrives.
			if (rtasrData.getDataState() == 1 || (rtasrData.getDataState() == 2 && !StringUtils.isEmpty(rtasrData.getTag()))) {
				String temp = rtasrData.getData();
				temp = StringUtils.clean(temp);
				if (!StringUtils.isEmpty(temp)) {
					partItems.put(rtasrData.getPid(), new RecordPartListItem( rtasrData.getPid(), temp, getDuration(),rtasrData.getRole()   ));
                    rtasrDataMap.put(rtasrData.getPid(), rtasrData);
				}
			}
		}); //设置回调监听
		recordProcessor.setUseExternalAudio(true);
		recordProcessor.setSpeakerDiarization(true);
	}

	/**
	 * Command 1 resumes a paused session and otherwise calls cancelAsr; command 2 stops the
	 * engine; other values are ignored.
	 */
	public final RecordEngine.CommandListener asrStateListener = command -> {
		if (command == 1) {
			if (isPaused){
				resumeRecording();
			} else {
				cancelAsr();
			}
		} else if (command == 2) {
			stopAsr();
		}
	};

    public final RecordEngine.Listener<StateInfo> asrStateInfoListener = stateInfo -> {
        Logger.d(TAG, "stateInfo " + stateInfo.toString());
        switch (stateInfo.getState()) {
            case IDLE: // 录音停止时回调
            case START_FAILED:
                // While paused, the engine stopping or failing must not end the session, so
                // isRecording is kept.
                if (!isPaused) {
                    isRecording = false;
                }
                break;
            case STOPPED:
                // pauseRecording also stops the engine; this branch only releases the file and
                // decode thread, keeping the duration and parts for a resume.
                if (isPaused) {
                    closePcmOutputStreamAfterWrites();
                    shutdownDecodeExecutor();
                } else {
                    isRecording = false;
                    isPaused = false;
                    closePcmOutputStreamAfterWrites();
                    shutdownDecodeExecutor();
                    // 录音结束时最后一次更新时长
                    synchronized (CardRecordModelImpl.this) {
                        long currentTime = System.currentTimeMillis();
                        // Adds the last running span. Example: started at 1000 ms, paused at 6000
                        // (accumulated 5000), resumed at 10000, stopped at 13000: accumulated becomes
                        // 8000, which is the final duration.
                        if (resumeTimestamp > 0) {
                            accumulatedDuration += currentTime - resumeTimestamp;
                            resumeTimestamp = 0;
                        }
                        duration = accumulatedDuration;
                    }
                    // 停止定时器
                    stopTimer();
                    // 通过回调通知最终时长
                    notifyDuration();
                    // 重置累计时长
                    accumulatedDuration = 0;

                    if (null != stateCallback) {
                        stateCallback.onStop();
                    }

                    if (recordProcessor != null) {
                        recordProcessor.stopRecognition();
                    }
                }
                break;
            case RUNNING:
                // Without a language nothing starts: no file, no decode thread and no timer.
                if (StringUtils.isEmpty(language)) {
                    if (null != stateCallback) {
                        stateCallback.onLanguageMissing();
                    }
                    return;
                }
                // 录音开始时回调
                if (isPaused) {
                    // 恢复
                    isPaused = false;
                    // Appends to the same tempFilePath, so one file holds every segment of the
                    // session in order.
                    initPcmOutputStream(true);
                    ensureDecodeExecutor();
                    if (recordProcessor != null && !recordProcessor.isRunning()) {
                        recordProcessor.startWithLanguage(TAG,language);
                    }
                } else if (!isRecording) {
                    // 全新录音
                    isRecording = true;
                    isPaused = false;
                    // A fresh session clears earlier results and opens a new timestamped file.
                    accumulatedDuration = 0;
                    rtasrDataMap.clear();
                    partItems.clear();
                    initPcmOutputStream(false);
                    ensureDecodeExecutor();
                    if (null != stateCallback) {
                        stateCallback.onStart();
                    }
                    if (recordProcessor != null) {
                        recordProcessor.startWithLanguage(TAG,language);
                    }
                } else if (resumeTimestamp > 0) {
                    accumulatedDuration += System.currentTimeMillis() - resumeTimestamp;
                }
                // Runs for both resume and fresh start, resetting resumeTimestamp to now.
                startTimer();
                break;
            default:
                break;
        }
    };

    /**
     * Nulls the field only after a successful close; runs on writeExecutor, queued by release and
     * by getAudioFile.
     */
    private void closePcmOutputStream() {
        FileOutputStream outputStream = pcmOutputStream;
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.close();
            pcmOutputStream = null;
            Logger.d(TAG, "closePcmOutputStream");
        } catch (IOException e) {
            Logger.e(TAG, "closePcmOutputStream error " + e.getMessage());
        }
    }

    /**
     * Closes the open stream on the write thread once the decode tasks queued so far have handed
     * it their writes; a stream opened meanwhile stays open.
     */
    private void closePcmOutputStreamAfterWrites() {
        final FileOutputStream outputStream = pcmOutputStream;
        if (outputStream == null) {
            return;
        }
        Runnable close = () -> {
            try {
                writeExecutor.execute(() -> {
                    try {
                        outputStream.close();
                        if (pcmOutputStream == outputStream) {
                            pcmOutputStream = null;
                        }
                    } catch (IOException e) {
                        Logger.e(TAG, "closePcmOutputStream error " + e.getMessage());
                    }
                });
            } catch (RejectedExecutionException e) {
                Logger.d(TAG, "closePcmOutputStream after release");
            }
        };
        ExecutorService executor = decodeExecutor;
        if (executor != null) {
            executor.execute(close);
        } else {
            close.run();
        }
    }

    /**
     * A missing context leaves pcmOutputStream unset, so later writes are dropped silently. With
     * isContinue the current path is opened for appending; otherwise a new path is made and any
     * file already there is deleted.
     */
    private void initPcmOutputStream(boolean isContinue) {
		Context context = AppContextProvider.getContext();
		if (null == context) {
			return;
		}
		// 非继续录音时创建新的临时文件
		if (!isContinue) {
			tempFilePath = context.getCacheDir() + File.separator
					+ "temp_card_record_audio_" + System.currentTimeMillis() + ".pcm";
		}
		File pcmFile = new File(tempFilePath);
		try {
			if (!isContinue && pcmFile.exists()) {
				pcmFile.delete();
			}
			pcmOutputStream = new FileOutputStream(pcmFile, isContinue);
			Logger.d(TAG, "initPcmOutputStream append: " + isContinue);
		} catch (IOException e) {
			Logger.e(TAG, "initPcmOutputStream error " + e.getMessage());
		}
	}

	private void ensureDecodeExecutor() {
		if (null == decodeExecutor || decodeExecutor.isShutdown()) {
			decodeExecutor = Executors.newSingleThreadExecutor();
		}
	}

	/**
	 * 通知时长
	 */
	private void notifyDuration() {
		if (null != durationCallback) {
			durationCallback.onResult(duration);
		}
	}

	/**
	 * Lets already queued decode tasks finish; the next RUNNING makes a new executor.
	 */
	private void shutdownDecodeExecutor() {
		if (null != decodeExecutor && !decodeExecutor.isShutdown()) {
			decodeExecutor.shutdown();
			decodeExecutor = null;
		}
	}

	/**
	 * Drops frames while not recording, while paused or without a decode thread. Reading
	 * decodeExecutor once into a local keeps the check and the submit on the same executor.
	 */
	public final RecordEngine.Listener<byte[]> asrDataListener = data -> {
        if (data == null || data.length == 0) {
            return;
        }
        ExecutorService executor = decodeExecutor;
        if (!isRecording || isPaused || executor == null) {
            return;
        }
        try {
            executor.execute(() -> {
                // Inputs under 10 bytes are ignored. Input is consumed in steps of 40 bytes, each
                // decoded into 320 samples that go, in this order, to pcmCallback, the recognizer and
                // the file queue. Example: 120 bytes give three frames.
                if (data.length >= 10) {
                    if (decoderId == 0) {
                        Logger.e(TAG, "decoderId is invalid");
                        return;
                    }
                    int dataLen = 40;
                    int index = 0;
                    while (index < data.length) {
                        int len = Math.min(dataLen + index, data.length) - index;
                        byte[] buffer = new byte[len];
                        System.arraycopy(data, index, buffer, 0, len);
                        short[] tempData = new short[320];
                        synchronized (CardRecordModelImpl.this) {
                            if (decoderId == 0) {
                                return;
                            }
                            AudioTool.decode(decoderId, buffer, len, tempData, 320, false);
                        }
                        if (null != pcmCallback) {
                            pcmCallback.onPcmData(tempData, 320);
                        }
                        byte[] pcmData = PcmUtil.toBytes(tempData);
                        recordProcessor.feedAudio(pcmData);
                        writePcmData(pcmData, 0, pcmData.length);
                        index += dataLen;
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            Logger.d(TAG, "audio frame dropped");
        }
    };

    /**
     * Replaces any running timer and ticks at once and then every second, recomputing duration as
     * accumulatedDuration plus the current span; ticks during a pause change nothing.
     */
    private void startTimer() {
		// 如果已有定时器在运行，先停止
		if (null != timerExecutor && !timerExecutor.isShutdown()) {
			timerExecutor.shutdown();
		}
		timerExecutor = Executors.newScheduledThreadPool(1);
		resumeTimestamp = System.currentTimeMillis();

		// 每秒钟更新一次
		timerExecutor.scheduleWithFixedDelay(() -> {
			synchronized (this) {
				if (isRecording && !isPaused && resumeTimestamp > 0) {
					long currentTime = System.currentTimeMillis();
					duration = accumulatedDuration + (currentTime - resumeTimestamp);
					notifyDuration();
				}
			}
		}, 0, 1, TimeUnit.SECONDS);
	}

	/**
	 * 停止计时器
	 */
	private void stopTimer() {
		if (null != timerExecutor && !timerExecutor.isShutdown()) {
			timerExecutor.shutdown();
			timerExecutor = null;
		}
	}

	/**
	 * The stream is read when the task runs, not when queued, so writes still queued after a close
	 * are dropped.
	 */
	private void writePcmData(byte[] data, int offset, int len) {
		if (null == writeExecutor) {
			return;
		}
		try {
			writeExecutor.execute(() -> {
				FileOutputStream outputStream = pcmOutputStream;
				if (null == outputStream) {
					return;
				}
				try {
					outputStream.write(data, offset, len);
				} catch (IOException e) {
					Logger.e(TAG, "writePcmData error " + e.getMessage());
				}
			});
		} catch (RejectedExecutionException e) {
			// A frame still being decoded when release shut the write thread down.
			Logger.d(TAG, "pcm write after release");
		}
	}

	@Override
	public void release() {
		// Closed on the write thread, so the writes and exports queued before it still reach the file.
		if (!writeExecutor.isShutdown()) {
			writeExecutor.execute(this::closePcmOutputStream);
		}
		stopTimer();
		if (null != asrClient) {
			asrClient.release();
			asrClient.setStateListener(null);
			asrClient.setPcmListener(null);
			asrClient.setCommandListener(null);
			asrClient.checkAvailability(null);
		}
		if (null != writeExecutor && !writeExecutor.isShutdown()) {
			writeExecutor.shutdown();
		}
		if (null != decodeExecutor && !decodeExecutor.isShutdown()) {
			decodeExecutor.shutdownNow();
			decodeExecutor = null;
		}
		synchronized (this) {
			if (decoderId != 0) {
				AudioTool.destroyDecoder(decoderId);
				decoderId = 0;
			}
		}
		isRecording = false;
		isPaused = false;
		duration = 0;
		accumulatedDuration = 0;
		if (recordProcessor != null) {
			recordProcessor.release();
		}
	}

	@Override
	public boolean isRecording() {
		return isRecording;
	}

	@Override
	public boolean isReady() {
		return null != asrClient && asrClient.isReady();
	}

	@Override
	public void startAsr() {
		if (null != asrClient) {
			asrClient.start();
		}
	}

	@Override
	public void finishAsr() {
		if (null != asrClient) {
			asrClient.finish();
		}
	}

	@Override
	public long getDuration() {
		return duration;
	}

    /**
     * 停止录音
     */
    @Override
    public void stopAsr() {
        // A paused recording ends too: with the pause cleared, the STOPPED that follows takes the
        // final-stop path.
        isPaused = false;
        if (null != asrClient) {
            asrClient.stop();
        }
    }

	@Override
	public void resumeRecording() {
		// Acts only on a paused session; the file, decode thread and recognizer are reopened in
		// the RUNNING branch of asrStateInfoListener.
		if (!isRecording || !isPaused) {
			return;
		}
		if (null != asrClient) {
			asrClient.resume();
		}
		if (null != stateCallback) {
			stateCallback.onResume();
		}
	}

    /**
     * 暂停录音
     */
    @Override
    public void pauseRecording() {
        if (!isRecording || isPaused) {
            return;
        }
        // Set before the engine stops, so the STOPPED callback takes the paused branch and
        // incoming frames are dropped.
        isPaused = true;
        // 暂停计时：保存当前累计时长
        stopTimer();
        // 计算已录制的时长并累加
        synchronized (this) {
            long currentTime = System.currentTimeMillis();
            if (resumeTimestamp > 0) {
                accumulatedDuration += (currentTime - resumeTimestamp);
                resumeTimestamp = 0;
            }
            // 暂停时立即更新最终时长
            duration = accumulatedDuration;
        }
        notifyDuration();
        if (null != asrClient) {
            asrClient.stop();
        }
        if (recordProcessor != null) {
            recordProcessor.stopRecognition();
        }
        if (null != stateCallback) {
            stateCallback.onPause();
        }
    }

	/**
	 * 取消录音
	 */
	@Override
	public void cancelAsr() {
		if (null != asrClient) {
			asrClient.resume();
		}
	}

    /**
     * 获取是否处于暂停状态
     */
    @Override
    public boolean isPaused() {
        return isPaused;
    }

    @Override
    public void setPcmCallback(PcmCallback pcmCallback) {
        this.pcmCallback = pcmCallback;
    }

    @Override
    public void checkAvailability(ResultCallback<Boolean> callback) {
        if (null != asrClient) {
            asrClient.checkAvailability(aBoolean -> {
                if (null != callback) {
                    callback.onResult(aBoolean);
                }
            });
        }
    }

	@Override
	public List<RecordPartListItem> getRecordParts() {
		// Copy in first-seen order; later results do not change the returned list.
		return new ArrayList<>(partItems.values());
	}

	/**
	 * 获取录音 pcm 文件
	 */
	@Override
	public void getAudioFile(ResultCallback<String> callback) {
		if (null == callback) {
			return;
		}
		// Queued behind pending writes, with the stream closed first, so the file is complete when
		// its path is returned. The callback runs on the writer thread and gets null when no file
		// exists.
		writeExecutor.execute(() -> {
			closePcmOutputStream();
			Context context = AppContextProvider.getContext();
			if (null == context) {
				callback.onResult(null);
				return;
			}
			String newtempFilePath = tempFilePath;
			if (!new File(newtempFilePath).exists()) {
				callback.onResult(null);
			} else {
				callback.onResult(newtempFilePath);
			}
		});
	}

	/**
	 * 获取录音 pcm 文件
	 */
	@Override
	public void getAudioFile2(ResultCallback<String> callback) {
		if (null == callback) {
			return;
		}
		// Unlike getAudioFile, this leaves the stream open, so more writes may follow after the
		// path is returned.
		writeExecutor.execute(() -> {
			Context context = AppContextProvider.getContext();
			if (null == context) {
				callback.onResult(null);
				return;
			}
			String newtempFilePath = tempFilePath;
			if (!new File(newtempFilePath).exists()) {
				callback.onResult(null);
			} else {
				callback.onResult(newtempFilePath);
			}
		});
	}

	/**
	 * 设置语种
	 */
	@Override
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * 获取语种
	 */
	@Override
	public String getLanguage() {
		return language;
	}

    /**
     * 删除临时文件
     */
    @Override
    public void deleteTempFile() {
        // Once release has shut the writer down, the file is kept.
        if (null == writeExecutor || writeExecutor.isShutdown()) {
            return;
        }
        writeExecutor.execute(() -> {
            Context context = AppContextProvider.getContext();
            if (null == context) {
                return;
            }
            File tempFile = new File(tempFilePath);
            if (tempFile.exists()) {
                Logger.d(TAG, "cleanTempFile result " + tempFile.delete());
            }
        });
    }

	/**
	 * 设置状态记录回调
	 */
	@Override
	public void setStateCallback(RecordListener recordListener) {
		stateCallback = recordListener;
	}

	@Override
	public String getFullText() {
		// Joins recognizer texts in first-seen order with no separator; unlike getRecordParts, it
		// uses the data as received, without normalizing.
		StringBuilder stringBuilder = new StringBuilder();
		ArrayList<RTASRData> listS = new ArrayList<>(rtasrDataMap.values());
		for (RTASRData rd: listS) {
			stringBuilder.append(rd.getData());
		}
		return stringBuilder.toString();
	}

	/**
	 * 设置录音时长回调
	 */
	@Override
	public void setDurationCallback(ResultCallback<Long> durationCallback) {
		this.durationCallback = durationCallback;
	}
}
