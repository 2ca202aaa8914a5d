package com.evrivo.kruvasan
