/*
 * Turns a non-negative int into lowercase Chinese numerals, and maps a weekday index to a name
 * from a string array resource; both return an empty string for negative input.
 */
package com.belnemex.officialapp.common.utils;

import android.content.Context;
import android.content.res.Resources;

import com.belnemex.officialapp.R;

public class NumeralConverter {
    /**
     * 将阿拉伯数字转换为中文小写，如：16 转换为 十六, 160 转换为 一百六十
     * @return 转换后的中文数字字符串，如果输入的参数小于0，返回空
     */
    public static String toLowcaseChinese(int number){
        if(number < 0){
            return "";
        }
        final String[] numericChinese = {"","十","百","千","万","十万","百万","千万","亿","十亿"};
        final String[] numerals = {"一","二","三","四","五","六","七","八","九"};
        StringBuilder sb = new StringBuilder();
        char[] chars = String.valueOf(number).toCharArray();
        int len = chars.length;
        //超过十位的数字不做转换
        if(len > 10){
            return sb.toString();//返回空
        }
        //特殊考虑为10~99的数字
        if(len==2){ //两位数
            if(chars[1] != '0'){//不是整十
                if(chars[0] != '1') sb.append(numerals[chars[0]-'1']);//开头不是一，加上数字，否则直接加上十即可，如：16 读作十六，而不是读作一十六
                sb.append(numericChinese[1]);//十
                sb.append(numerals[chars[1]-'1']);//个位数
            }else{
                // Whole tens: 20 gives 二十, while 10 gives just 十.
                if(chars[0] != '1') sb.append(numerals[chars[0]-'1']);//十位数字
                sb.append(numericChinese[1]);//十
            }
        }else{ //其他情况下正常转换
            boolean zero = false, group = false;//是否有待补的零，当前节（万、亿）内是否有非零数字
            // i is the place value counted from the right and j is the digit index from the left;
            // for 105, the 1 gets 百, the 0 sets zero, and the 5 emits 零五, giving 一百零五.
            for(int i=len-1,j=0;i>=0;i--,j++){
                if(chars[j]=='0'){
                    zero = true;//记下0，遇到后面的非零数字时补一个零
                }else{
                    if(zero) sb.append("零");
                    sb.append(numerals[chars[j]-'1']);
                    // i%4 picks the unit inside a four-digit group; the 万 or 亿 unit for the group
                    // is appended separately below.
                    sb.append(numericChinese[i%4]);
                    zero = false;
                    group = true;
                }
                // For 10000 the leading 1 has i=4, so it reads 一 and then 万; zero is cleared here,
                // so no 零 is put in front of the group unit.
                if(i%4==0 && i>0 && group){//节末尾加上万或亿
                    sb.append(numericChinese[i]);
                    zero = false;
                    group = false;
                }
            }
        }
        // 0 has no non-zero digit, so it comes back as an empty string.
        return sb.toString();
    }
    
    /**
     * 根据星期序号返回中文星期名称
     * @return 转换后的内容，如果输入的参数是负数，返回空
     */
    public static String toChineseDayOfWeek(Context context, int i){
        if(i < 0){
            return "";
        }
        Resources r = context.getResources();
        String[] strings = r.getStringArray(R.array.week_name_list);
        // The index wraps at 7, so 8 reads the same entry as 1.
        return strings[i%7];
    }
}
