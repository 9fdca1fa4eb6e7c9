package com.mellador.payment.sdk.activity

import androidx.appcompat.app.AppCompatActivity

// 卡详情页（preview 中选中卡时打开）
internal class CardActivity : AppCompatActivity()
