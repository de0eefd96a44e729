package com.talderia.mcframe.support;

public enum  AppCfgParms {
    BUSMAX,//总线最大台数
    BUSAMOUNT,//总线尝试检查台数
    SYNCALARM,
    DEMO,
    POOLINVL,//轮询间隔（毫秒）
    FAULTTESTINVL,//故障检测间隔（毫秒）
    FAULTCNT//故障检测组
    ;
}
