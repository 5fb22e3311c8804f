[playlist]
File1=http://127.0.0.1:18089/remote.wav
Title1=First listed track
Length1=1
File2=http://127.0.0.1:18089/remote2.wav
Title2=Second listed track
Length2=1
NumberOfEntries=2
Version=2
