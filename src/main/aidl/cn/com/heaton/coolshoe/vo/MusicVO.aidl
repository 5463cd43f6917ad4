package cn.com.heaton.coolshoe.vo;

parcelable MusicVO;
