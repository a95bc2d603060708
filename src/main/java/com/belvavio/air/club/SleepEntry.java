/*
 * Turns a 360-byte sleep record into a summary of one night. transData unpacks the record into
 * 1440 two-bit minute values. analysisSleep maps each minute index to a clock hour as (index / 60
 * + 12) % 24, so index 0 is 12:00 and 540 is 21:00. checkSleep finds a sleep span from the gaps
 * between active minutes and picks a reason code; analysisSleep tallies light, deep and wake time
 * over that span and formats its start and end. getBounds turns those tallies into penalty items
 * and a score. The constructor runs these steps in that order, because getBounds reads the times
 * that analysisSleep stores in fields, and it may then save the result through Dbutils.
 */
package com.belvavio.air.club;

import com.belvavio.air.R;
import com.belvavio.air.util.Dbutils;
import com.belvavio.air.util.MyDate;
import com.belvavio.air.view.SleepChart;

import java.util.ArrayList;
import java.util.Calendar;

public class SleepEntry {

    /**
     * These are the same resource ids that getBounds stores in SleepItem.resId, so a caller can
     * match an item's resId against them.
     */
    public static final int SLEEP_ITEM_DEEP_LESS = R.string.sleep_bounds_deep;
    public static final int SLEEP_ITEM_TIME_LESS = R.string.sleep_bounds_duration;
    public static final int SLEEP_ITEM_TIME_LATE = R.string.sleep_bounds_late;
    public static final int SLEEP_ITEM_WAKE_MORE = R.string.sleep_bounds_wake;


    /**
     * 返回的睡眠数据
     */
    public byte[] sleepData;
    /**
     * 查出的睡眠时刻
     */
    public int[] index;
    /**
     * 睡眠开始的小时
     */
    public int startHour;
    /**
     * 睡眠开始的分钟
     */
    public int startMin;
    /**
     * 睡眠结束的小时
     */
    public int endHour;
    /**
     * 睡眠结束的分钟
     */
    public int endMin;
    /**
     * 睡眠开始格式化的时间 01:21
     */
    public String startTime;
    /**
     * 睡眠结束格式化的时间 19:22
     */
    public String endTime;
    /**
     * 醒来的时长,单位秒
     */
    public int wakeTime;
    /**
     * 醒来的次数
     */
    public int wakeCount;
    /**
     * 深睡的时长
     */
    public int deepTime;
    /**
     * 浅睡的时长
     */
    public int lightTime;
    /**
     * 睡眠的总时长
     */
    public int sleepTime;
    /**
     * 对于这次睡眠的评分
     */
    public int score;

    /**
     * 数据为空的时候是否显示出来
     */
    static boolean showAnyway = false;
    /**
     * 睡眠是否是假的
     */
    public boolean isFake = false;
    /**
     * 睡眠是否无效
     */
    public boolean isInvalid = false;
    /**
     * 睡眠在时间不对的时候不显示的理由
     */
    public int reason = REASON_SUCCESS;

    public static final int REASON_SUCCESS = 0;
    public static final int REASON_NO_START = 1;
    public static final int REASON_NO_END_NOW = 2;
    public static final int REASON_NO_ALL = 3;
    public static final int REASON_MORE_WAKE = 4;
    public static final int REASON_MORE_SILENT = 5;
    public static final int REASON_NO_END = 6;
    /**
     * 没睡眠结束标志位
     */
    public static final int REASON_NO_END_WAIT = 7;
    /**
     * 这次睡眠的对于昨天的结束的日期
     */
    public String sleepDate;
    /**
     * Filled by getBounds in the order duration, wake, then optional deep and late items; it stays
     * null when the constructor rejects the data.
     */
    public ArrayList<SleepItem> sleepItems;

    /**
     * When checkTime is false, the clock-based branches in checkSleep are skipped and a missing
     * end falls back to fixed times. getBounds then recomputes score from the span checkSleep
     * chose, replacing the zeros checkSleep assigns.
     */
    public SleepEntry(byte[] data, boolean checkTime, Dbutils db) {


        // Only a record of exactly 360 bytes (1440 minutes × 2 bits) is analysed; any other input
        // leaves every field at its default.
        if (data == null || data.length != 360) {
            isInvalid = false;
        } else {
            sleepData = data;
            checkSleep(transData(data), checkTime);
            if (index != null && index.length >= 2)
                getBounds(index);

            // Saves only for a live check whose outcome set isInvalid to true and was not flagged
            // by analysisSleep as a long silent stretch. Numbers go in as decimal strings,
            // together with the raw bytes.
            if (db != null && checkTime && isInvalid && reason != REASON_MORE_SILENT) {
                db.saveSleepDetail(sleepDate, startTime, endTime,
                        "" + wakeTime, "" + lightTime,
                        "" + deepTime, "" + score,
                        "" + wakeCount, sleepData);
            }
        }
    }

    /**
     * Minute k comes from byte k / 4, taking the highest bit pair first. For example, 0xB4 = 10 11
     * 01 00 gives 2, 3, 1, 0. The loop always reads 360 bytes, so a shorter array throws.
     */
    public static byte[] transData(byte[] data) {
        byte[] minutes = new byte[data.length * 4];
        int minuteIndex = 0;
        for (int byteIndex = 0; byteIndex < 360; byteIndex++) {
            // Adding 256 and taking mod 256 turns a negative Java byte into its 0–255 value before
            // shifting.
            int num = (data[byteIndex] + 256) % 256 & 0xff;
            for (int i = 0; i < 4; i++) {
                minutes[minuteIndex++] = (byte) (num >> 6 & 3);
                num <<= 2;
            }
        }
        return minutes;
    }

    /**
     * minByte is changed in place, because 1s inside the search window become 2. The local
     * wakeCount shadows the field, which is set only later from span[2] in analysisSleep.
     */
    public void checkSleep(byte[] minByte, boolean checkTime) {
        int[] result = new int[3];
        int beginTime = 0;
        int endTime = 0;
        int sleepCnt = 0;
        boolean beginFlag = false;
        boolean newBeginFlag = false;
        int wakeCount = 0;
        int endFlag = 0;
        int i = 0, j = 0;
        //睡着的时候的互动时长
        int shortGap = 50;
        //互动次数
        int maxWakeInSleep = 20;
        //最少睡眠的时间段
        int minSleepReady = 30;
        //活动时长间的关系
        int workDuration = 110;
        //活动时长间的关系
        int workDuration2 = 90;
        //小时相对表示
        int startFindIndex = 9 * 60;
        // activeByte holds, in ascending order, the minute indices whose value is 2 after the
        // first pass; activeBytei is how many there are.
        int activeByte[] = new int[24 * 60];

        int activeByteMinus[] = new int[activeByte.length];
        int activeBytei = 0;
        int activeByteMinusi = 0;
        /*午夜人体活动检测分析算法 BEGIN*/
        //找第一个active==1并延续sleepReadyTime个区间都是1的开始认为睡眠开始

        sleepDate = MyDate.getYesterDay();


        // The window runs from 540 to 1359, which is 21:00 to 10:39 under the noon-based mapping.
        // Each 1 is rewritten to 2 in the same step, so the check below sees it with sleepCnt of
        // 1. That leaves beginTime at the last minute that held a 1.
        for (i = startFindIndex; i < 22 * 60 + 40; i++) {
            if (1 == minByte[i]) {
                //首次出现睡眠标识活动强度
                minByte[i] = 2;
                newBeginFlag = true;
                if (beginFlag == false) {
                    beginFlag = true;
                    beginTime = i;
                } else {
                    wakeCount++;
                }
            }

            if (newBeginFlag) {
                sleepCnt++;
                if (2 == minByte[i]) {
                    if (sleepCnt < minSleepReady) {
                        beginFlag = false;
                    } else {
                        endTime = i;
                    }
                    newBeginFlag = false;
                    sleepCnt = 0;
                }
            }
            if (2 == minByte[i]) {
                activeByte[activeBytei] = i;
                activeBytei++;
            }
        }
        beginFlag = false;
        sleepCnt = 0;

        // activeByteMinus[k] is the gap in minutes between active minute k and k + 1. For example,
        // actives at 600, 620 and 800 give gaps 20 and 180.
        for (i = 1; i < activeBytei; i++) {
            activeByteMinus[activeByteMinusi] = activeByte[i]
                    - activeByte[i - 1];
            activeByteMinusi++;

        }


        // A gap longer than workDuration is a candidate sleep stretch. It counts only if some
        // minute strictly inside it is non-zero, which after the first pass means a 3.
        for (i = 0; i < activeByteMinusi; i++) {
            if (activeByteMinus[i] > workDuration) {
                boolean isRight = false;
                for (j = activeByte[i] + 1; j < activeByte[i + 1]; j++) {
                    if (minByte[j] != 0) {
                        isRight = true;
                        break;
                    }
                }
                if (!isRight)
                    continue;
                if (beginFlag == false) {
                    beginFlag = true;
                    beginTime = activeByte[i];
                    if (i != 0) {
                        // Walks back over earlier gaps until the first one of 50 minutes or less.
                        // The begin moves to the active minute after that short gap only if it is
                        // at or after 600 (22:00). Each longer gap passed adds to sleepCnt.
                        for (j = i - 1; j >= 0; j--) {
                            if (activeByteMinus[j] <= shortGap) {
                                if (activeByte[j + 1] >= 10 * 60) {
                                    beginTime = activeByte[j + 1];
                                }
                                beginFlag = true;
                                break;
                            }
                            sleepCnt++;
                        }
                    }
                }
                endTime = activeByte[i + 1];
                // The end becomes the active minute just before the first following gap of 50
                // minutes or less. endFlag is never reset, so it stays 1 for later candidates.
                for (j = i + 1; j < activeByteMinusi; j++) {
                    if (activeByteMinus[j] <= shortGap) {
                        endTime = activeByte[j];
                        endFlag = 1;
                        break;
                    }
                    sleepCnt++;
                }

                // An end at or before 780 (01:00) restarts the search for a begin. An end at or
                // before 1020 (05:00) lowers the gap threshold to 90 for later gaps. A later end
                // stops the search.
                if (endFlag == 1) {
                    if (endTime <= 13 * 60) {
                        beginFlag = false;
                    } else if (endTime <= 17 * 60) {
                        workDuration = workDuration2;
                    } else {
                        break;
                    }

                }
            }
        }

		/*午夜人体活动检测分析算法 END*/

        showAnyway = false;
        Calendar cc = Calendar.getInstance();
        // This expresses the current time on the noon-based scale. At 07:15 it gives 19 × 60 + 15
        // = 1155, which maps back to hour 7.
        int now = (cc.get(Calendar.HOUR_OF_DAY) + 12) * 60 + cc.get(Calendar.MINUTE);
        // reason is set before analysisSleep here, so a silent stretch found there replaces it
        // with REASON_MORE_SILENT.
        if (beginTime == 0 && endTime != 0) {
            index = new int[]{startFindIndex, endTime, wakeCount};
            isInvalid = true;
            score = 0;
            reason = REASON_NO_START;
            analysisSleep(index, minByte);
            isFake = true;
        } else if (beginTime != 0 && endTime == 0) {
            // On a live check after 05:59, the open night is shown as ending now. Before that, the
            // zero span below returns early.
            if (checkTime && cc.get(Calendar.HOUR_OF_DAY) > 5) {
                //在白天是该没个结束时间
                index = new int[]{beginTime, now, wakeCount};
                reason = REASON_NO_END_NOW;
            } else {
                //现在还没到白天 所以先不显示,到了白天在显示
                if (checkTime) {
                    // reason is assigned after analysisSleep, so REASON_NO_END_WAIT wins over any
                    // silent-stretch flag.
                    index = new int[]{0, 0, 0};
                    isInvalid = false;
                    score = 0;
                    analysisSleep(index, minByte);
                    reason = REASON_NO_END_WAIT;
                    return;
                }
                index = new int[]{beginTime, 21 * 60 + 30, wakeCount};
                reason = REASON_NO_END;
            }
            isFake = true;
            isInvalid = true;
            score = 0;
            analysisSleep(index, minByte);
        } else if (beginTime == 0 && endTime == 0) {
            // With no begin and no end, the span runs from 21:00 to now, capped at 1290 (09:30).
            if (checkTime && now < 21 * 60 + 30) {
                index = new int[]{startFindIndex, now, 0};
            } else {
                index = new int[]{startFindIndex, 21 * 60 + 30, 0};
            }
            isInvalid = true;
            isFake = true;
            score = 0;
            reason = REASON_NO_ALL;
            analysisSleep(index, minByte);
        } else {
            int wakeInsleep = 0;
            // Counts active minutes strictly inside the span. The scan stops at the first zero
            // entry, which is an unfilled slot since indices start at 540.
            for (i = 0; i < activeBytei; i++) {
                if (activeByte[i] != 0) {
                    if (activeByte[i] > beginTime
                            && activeByte[i] < endTime) {
                        wakeInsleep++;
                    }
                } else {
                    break;
                }
            }
            // More than 20 active minutes inside the span rejects the night with a zero span.
            if (wakeInsleep > maxWakeInSleep) {
                index = new int[]{0, 0, 0};
                isInvalid = false;
                score = 0;
                analysisSleep(index, minByte);
                reason = REASON_MORE_WAKE;
            } else {
                wakeCount = sleepCnt;
                result[0] = beginTime;
                result[1] = endTime;
                result[2] = wakeCount;


                Calendar c = Calendar.getInstance();
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);
                // This converts the end back to a clock time. For example, index 1200 gives (20 +
                // 12) % 24 = 8 and endm 0, so at 07:30 the end is clipped to 1170.
                int endh = ((result[1]) / 60 + 12) % 24;
                int endm = (result[1]) % 60;

                // If the end falls later on the clock than now, the end is clipped to now; index
                // is result, so the clipped night is scored too.
                index = result;
                if (checkTime && result[1] != result[0]) {
                    if (endh > hour) {
                        isInvalid = true;
                        result[1] = (hour + 12) * 60 + minute;
                        analysisSleep(result, minByte);
                        return;
                    } else if (endh == hour) {//如果分钟大于1
                        if (endm - minute > 1) {
                            isInvalid = true;
                            result[1] = (hour + 12) * 60 + minute;
                            analysisSleep(result, minByte);
                            return;
                        }

                    }
                }

                isInvalid = true;
                analysisSleep(index, minByte);
                reason = REASON_SUCCESS;
            }
        }
    }

    /**
     * 获取睡眠的认为评分
     *
     * @param span 需要分析的部分
     */
    public void getBounds(int[] span) {
        sleepItems = new ArrayList<SleepItem>();
        float value = 0;
        float tmp = 0;
        long diff;
        // Nights shorter than 7 hours, excluding wake seconds, cost 0.24 points per missing
        // minute. For 600..960 with 600 s awake, diff = 21600 − 600 − 25200 = −4200, which is 70
        // minutes and a penalty of 16.8. A zero span adds a zero-valued item instead.
        if ((span[0] * span[1]) != 0 && (diff = ((span[1] - span[0]) * 60 - wakeTime - 7 * 3600)) < 0) {
            tmp = Math.abs(diff) / 60L * 0.24f;
            value = tmp < 0 ? 0 : tmp;
            if (value >= 0) {
                SleepItem sleepItem = new SleepItem();
                sleepItem.value = value;
                sleepItem.resId = R.string.sleep_bounds_duration;
                sleepItems.add(sleepItem);
            }
        } else {
            SleepItem sleepItem = new SleepItem();
            sleepItem.value = 0;
            sleepItem.resId = R.string.sleep_bounds_duration;
            sleepItems.add(sleepItem);
        }
        // Each wake counted for the span costs 5 points.
        if ((span[0] * span[1]) != 0 && wakeCount > 0) {
            tmp = 5 * wakeCount;
            value += tmp < 0 ? 0 : tmp;
            if (tmp >= 0) {
                SleepItem sleepItem = new SleepItem();
                sleepItem.value = tmp;
                sleepItem.resId = R.string.sleep_bounds_wake;
                sleepItems.add(sleepItem);
            }
        } else {
            SleepItem sleepItem = new SleepItem();
            sleepItem.value = 0;
            sleepItem.resId = R.string.sleep_bounds_wake;
            sleepItems.add(sleepItem);
        }
        if ((span[0] * span[1]) != 0) {
            // A deep share under 30% costs 20 × share, for example 0.25 gives 5, and a share of 0
            // costs 20. When deep + light is 0, the ratio is NaN, the comparison fails and no item
            // is added.
            float deepRatio = (deepTime) / (float) (deepTime + lightTime);
            if (deepRatio < 0.3f) {
                tmp = 100 * (deepRatio == 0 ? (1 - deepRatio) : deepRatio) * 0.2f;
                value += tmp < 0 ? 0 : tmp;
                if (tmp >= 0) {
                    SleepItem sleepItem = new SleepItem();
                    sleepItem.value = tmp;
                    sleepItem.resId = R.string.sleep_bounds_deep;
                    sleepItems.add(sleepItem);
                }
            }
        }
        // A start after index 660 (23:00) costs 0.18 per minute. For example, a start at 720
        // (00:00) costs 10.8. A result above 100 is replaced by 70.
        if ((span[0] * span[1]) != 0 && span[0] > 660) {
            float latef = 0.18f * (span[0] - 11 * 60);
            if (latef > 100) {
                latef = 70;
            }
            tmp = (latef) < 0 ? 0 : (latef);
            if (tmp >= 0) {
                SleepItem sleepItem = new SleepItem();
                sleepItem.value = tmp;
                sleepItem.resId = R.string.sleep_bounds_late;
                sleepItems.add(sleepItem);
            }
            value += tmp;
        }
        // Penalties are summed, subtracted from 100, floored at 0 and rounded. A {0,0,0} span
        // therefore scores 100.
        score = Math.round(((100 - value) < 0 ? 0 : (100 - value)));
    }

    /**
     * 分析需要分析的一段
     */
    public void analysisSleep(int[] span, byte[] sData) {
        int active = 0;
        int wakeStarts = 0;
        int light_time = 0;
        int deep_time = 0;
        boolean shallow = true;
        int countShallow = 0;
        int shallowReadyTime = 15;
        int silentLimit = 240;
        int silentMinutes = 0;
        // A span with either end at zero skips the tallies. Instead, the whole day is scanned for
        // the first run of zeros, which stops the scan once it passes 300 minutes.
        if ((span[0] * span[1]) == 0) {
            int length = sData.length;
            // 查找连续300分钟以上无活动的区段
            for (int i = 0; i < length; i++) {
                if (sData[i] == 0) {
                    if (silentMinutes++ >= 300)
                        break;
                } else if (silentMinutes >= 300) {
                    break;
                } else
                    silentMinutes = 0;
            }
        } else {
            for (int i = span[0]; i < span[1]; i++) {
                //确定浅睡起始时间
                if (i >= 1440) {
                    break;
                }
                // The first 15 minutes of the span, and the 15 after any 2 or 3, count silent
                // minutes as light sleep. After that they count as deep sleep.
                if (shallow == true) {
                    countShallow++;
                    if (countShallow > shallowReadyTime) {
                        shallow = false;
                    }
                }
                if (1 == sData[i]) {
                    active++;
                    // At index 0, sData[i - 1] throws; the exception is caught and printed, and
                    // that minute adds no wake start.
                    try {
                        if (sData[i - 1] != 1) {
                            wakeStarts++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A non-zero minute resets the silent run only while it is below 240. Once a run
                // reaches 240 it stays latched for the check after the loop.
                if (sData[i] == 0) {
                    silentMinutes++;
                    if (shallow == true) {
                        light_time++;
                    } else {
                        deep_time++;
                    }

                } else if (silentMinutes < silentLimit) {
                    silentMinutes = 0;
                }
                //处理三四状态的入睡后的浅睡眠计算
                if (3 == sData[i]) {
                    shallow = true;
                    countShallow = 0;
                    light_time++;
                }
                if (2 == sData[i]) {
                    shallow = true;
                    countShallow = 0;
                }
            }
        }
        // This overrides whatever reason checkSleep set before the call. Where checkSleep assigns
        // reason after the call, that assignment replaces this flag.
        if (silentMinutes >= silentLimit) {
            reason = REASON_MORE_SILENT;
        }
        // This uses the same noon-based mapping, so index 780 becomes 01:00.
        startHour = (span[0] / 60 + 12) % 24;
        startMin = span[0] % 60;
        endHour = (span[1] / 60 + 12) % 24;
        endMin = span[1] % 60;
        startTime = SleepChart.transformH(startHour) + ":"
                + SleepChart.transformM(startMin);
        endTime = SleepChart.transformH(endHour) + ":"
                + SleepChart.transformM(endMin);

        // One active minute is dropped from the wake total, with a floor of zero. For example, 3
        // active minutes give wakeTime = 120 s.
        if ((--active) < 0) {
            active++;
        }
        wakeTime = 60 * active;
        deepTime = 60 * deep_time;
        lightTime = 60 * light_time;
        sleepTime = (deep_time + light_time) * 60 + wakeTime;

        wakeCount = span[2];
    }

    /**
     * A single score penalty: value is the points deducted and resId is the string resource that
     * names it.
     */
    public static class SleepItem {
        public float value;
        public int resId;
    }
}
