/*
 * Describes a voice assistant task: a task type plus either a numeric task code with an optional
 * strategy, or a target Activity class. The text content and its similarity score are set only
 * through setters, never by a constructor.
 */
package com.selviro.ai.data;

import unnamed.VoiceAssistantTaskType;

public class VoiceAssistantTask {

    private int taskCode;
    /**
     * 文本内容
     */
    private String content;

    /**
     * 文本相似度
     */
    private float similarity;

    /**
     * Set only by the three-argument constructor and has no setter, so every other construction
     * path leaves it at 0.
     */
    private int strategy;

    /**
     * 任务类型
     */
    private VoiceAssistantTaskType voiceAssistantTaskType;

    /**
     * 目标Activity类
     */
    private Class<?> targetActivityClass;

    /**
     * Leaves every field at its default: null references, 0 for the int codes and 0.0 for
     * similarity.
     */
    public VoiceAssistantTask() {
    }
    public VoiceAssistantTask(VoiceAssistantTaskType voiceAssistantTaskType, int taskCode,int strategy) {
        this.taskCode = taskCode;
        this.voiceAssistantTaskType = voiceAssistantTaskType;
        this.strategy = strategy;
    }

    /**
     * Same as the three-argument form, but strategy stays 0.
     */
    public VoiceAssistantTask(VoiceAssistantTaskType voiceAssistantTaskType, int taskCode) {
        this.taskCode = taskCode;
        this.voiceAssistantTaskType = voiceAssistantTaskType;
    }

    /**
     * Leaves taskCode and strategy at 0; the task is identified by its type and target Activity
     * class instead.
     */
    public VoiceAssistantTask(VoiceAssistantTaskType voiceAssistantTaskType, Class<?> targetActivityClass) {
        this.voiceAssistantTaskType = voiceAssistantTaskType;
        this.targetActivityClass = targetActivityClass;
    }

    public String getContent() {
        return content;
    }

    public float getSimilarity() {
        return similarity;
    }

    public int getStrategy() {
        return strategy;
    }

    public Class<?> getTargetActivityClass() {
        return targetActivityClass;
    }

    public int getTaskCode() {
        return taskCode;
    }

    public VoiceAssistantTaskType getVoiceAssistantTaskType() {
        return voiceAssistantTaskType;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSimilarity(float similarity) {
        this.similarity = similarity;
    }

    public void setTargetActivityClass(Class<?> targetActivityClass) {
        this.targetActivityClass = targetActivityClass;
    }

    public void setTaskCode(int taskCode) {
        this.taskCode = taskCode;
    }

    public void setVoiceAssistantTaskType(VoiceAssistantTaskType voiceAssistantTaskType) {
        this.voiceAssistantTaskType = voiceAssistantTaskType;
    }
}
